package com.dalvevo.android.internal.kit;

import android.content.Context;

/**
 * The install event: device and app properties, the install referrer and the receiver it was
 * handed on to. Installing also loads the app config.
 */
public class InstallKit extends CoreKit {
    public static final int TYPE = 1;
    public static final String REFERRER = "referrer";
    public static final String CLASS_TRIGGER = "class_trigger";

    private static InstallKit mInstance;

    private InstallKit(Context context) {
        super(context, TYPE);
    }

    /**
     * Only the first call gathers, sends and fetches the config; later calls do nothing.
     */
    public static synchronized void install(Context context) {
        if (mInstance == null) {
            mInstance = new InstallKit(context.getApplicationContext());
            mInstance.run();
            mInstance.getSDKConfig();
        }
    }

    public static InstallKit self() {
        return mInstance;
    }

    public void setReferrer(String referrer) {
        put(REFERRER, referrer);
        send();
    }

    public void setClassTrigger(String className) {
        put(CLASS_TRIGGER, className);
        flush();
    }
}
