/*
 * Exercises the storage helpers against real files in a JUnit temporary folder: CompressUtil.ZIP
 * extraction from a file path and from an app asset, PreferenceUtils storage of doubles, and
 * GlideUtil's placeholder. The zip helper writes small archives whose entries hold their own names
 * as contents, so a test checks each extracted file by comparing its bytes with its path.
 * Robolectric supplies the application context, package manager and drawable shadows that these
 * calls need.
 */
package com.dalvevo.android.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.widget.ImageView;

import com.dalvevo.android.R;
import com.dalvevo.android.payment.inapp.PreferenceUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Builds an archive in the temporary folder with one entry per name, in the order given. A
     * name ending in "/" becomes an empty directory entry; every other entry holds its own name as
     * UTF-8 text, e.g. "dir/b.txt" stores the nine bytes of "dir/b.txt".
     */
    private File zip(String name, String... entries) throws Exception {
        File file = new File(temp.getRoot(), name);
        // Try-with-resources closes the stream, which writes the archive's central directory
        // before any test reads the file.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.endsWith("/") ? new byte[0] : entry.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void decompressExtractsAGoodZipAndRefusesAnEntryOutsideTheTarget() throws Exception {
        File target = temp.newFolder("target");
        // The archive has no "dir/" entry, so extraction has to create the parent directory of
        // dir/b.txt itself.
        assertTrue(CompressUtil.ZIP.decompress(zip("good.zip", "a.txt", "dir/b.txt").getPath(), target.getPath()));
        assertEquals("a.txt", new String(Files.readAllBytes(new File(target, "a.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("dir/b.txt", new String(Files.readAllBytes(new File(target, "dir/b.txt").toPath()), StandardCharsets.UTF_8));

        // "../x" would resolve to the temporary root beside target; decompress has to return false
        // and leave no file there.
        assertFalse(CompressUtil.ZIP.decompress(zip("evil.zip", "../x").getPath(), target.getPath()));
        assertFalse(new File(temp.getRoot(), "x").exists());
        // A path with no file behind it also gives false rather than an exception.
        assertFalse(CompressUtil.ZIP.decompress(new File(temp.getRoot(), "missing.zip").getPath(), target.getPath()));
    }

    @Test
    public void extractFromAssetWritesEachEntryAtThePathItLists() throws Exception {
        // The fake APK is a zip holding the game archive under assets/, so an AssetManager built
        // from it serves "game.zip".
        File apk = new File(temp.getRoot(), "assets.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/game.zip"));
            // This archive does include a "dir/" entry, between the two files, which makes three
            // entries.
            out.write(Files.readAllBytes(zip("game.zip", "a.txt", "dir/", "dir/b.txt").toPath()));
        }
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = "com.example.game";
        info.publicSourceDir = apk.getPath();
        Context app = RuntimeEnvironment.getApplication();
        // Resources for an ApplicationInfo whose publicSourceDir points at the fake APK read their
        // assets from that file.
        AssetManager assets = app.getPackageManager().getResourcesForApplication(info).getAssets();
        // Only getAssets is overridden; getFilesDir and everything else still come from the real
        // application, which is why the expected paths are built from app.getFilesDir().
        Context context = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };

        List<String> paths = CompressUtil.ZIP.extractFromAsset(context, "game.zip");
        // One path per entry, directory included, in archive order: a.txt, dir/, dir/b.txt, so
        // index 2 is the nested file.
        assertEquals(3, paths.size());
        assertEquals(new File(app.getFilesDir(), "dir/b.txt").getPath(), paths.get(2));
        assertEquals("dir/b.txt", new String(Files.readAllBytes(new File(paths.get(2)).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void preferenceDoublesAreKeptAsRawBits() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceUtils.saveToPrefs(context, "rate", 1.5d);
        assertEquals(1.5d, (Double) PreferenceUtils.getFromPrefs(context, "rate", 0d), 0d);
        // Reading the same key as a long gives Double.doubleToRawLongBits(1.5), so the value is
        // stored as the long of its raw bits and the double getter turns those bits back into 1.5.
        assertEquals(Double.doubleToRawLongBits(1.5d), PreferenceUtils.getFromPrefs(context, "rate", 0L));
    }

    @Test
    public void glideShowsThePlaceholderWhileLoading() {
        ImageView image = new ImageView(RuntimeEnvironment.getApplication());
        GlideUtil.makeCenterCrop(image, "http://127.0.0.1:1/icon.png");
        // Right after the call, before any load can finish, the view shows the drawable created
        // from ic_image_holder.
        assertEquals(R.drawable.ic_image_holder, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
