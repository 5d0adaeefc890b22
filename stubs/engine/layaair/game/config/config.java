package layaair.game.config;

/**
 * Plain stand-in for the LayaAir engine's config, which no registry serves: the game shell only
 * reads m_bCheckNetwork from it. The real engine fills it from the game's settings.
 */
public class config {
    private static config mInstance;

    public boolean m_bCheckNetwork = true;

    public static synchronized config GetInstance() {
        if (mInstance == null) {
            mInstance = new config();
        }
        return mInstance;
    }
}
