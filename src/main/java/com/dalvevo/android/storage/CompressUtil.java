/*
 * Helpers that unpack zip archives into app storage. decompress extracts a zip file on disk into a
 * target folder and rejects the archive as soon as an entry's canonical path lies outside that
 * folder. It reports success as a boolean. extractFromAsset streams a zip bundled in the app's
 * assets into the internal files directory and returns the paths it processed. Both copy in
 * 4096-byte chunks and create parent folders before writing each file.
 */
package com.dalvevo.android.storage;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class CompressUtil {

    public static String getDefaultFolder(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Same as getDefaultFolder but with a trailing separator, ready for a file name to be
     * appended.
     */
    public static String getDefaultFolderPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator;
    }

    public static final class ZIP {
        /**
         * Returns false on any exception or on an entry that escapes the target; files written
         * before that point remain on disk.
         */
        public static boolean decompress(String zipPath, String targetFolder) {
            try {
                ZipFile zipFileRef = new ZipFile(zipPath);
                // The canonical form resolves ".." segments and links, so the prefix test below
                // compares real locations.
                String basePath = new File(targetFolder).getCanonicalPath();
                // The trailing separator keeps a sibling such as /data/files2 from passing a
                // prefix test meant for /data/files.
                String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

                for (Enumeration<? extends ZipEntry> entries = zipFileRef.entries(); entries.hasMoreElements(); ) {
                    ZipEntry entry = entries.nextElement();
                    File targetFile = new File(targetFolder, entry.getName());

                    String targetPath = targetFile.getCanonicalPath();
                    // Matching basePath exactly allows an entry that names the target folder
                    // itself.
                    if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
                        zipFileRef.close();
                        return false;
                    }

                    // ensure the parent directory of this file exists.
                    File parent = targetFile.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }

                    if (!entry.isDirectory()) {
                        // read bytes from source
                        BufferedInputStream bis = new BufferedInputStream(zipFileRef.getInputStream(entry));

                        // write bytes to target file
                        final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(targetFile));
                        int readBytes;
                        byte[] buffer = new byte[4096];

                        // read returns -1 at the end of the entry; a failed write closes all three
                        // streams and abandons the whole extraction.
                        while ((readBytes = bis.read(buffer)) != -1) {
                            try {
                                bos.write(buffer, 0, readBytes);
                            } catch (Exception e) {
                                e.printStackTrace();
                                bis.close();
                                zipFileRef.close();
                                bos.close();
                                return false;
                            }
                        }
                        bos.flush();
                        bos.close();
                        bis.close();
                    }
                }

                zipFileRef.close();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * Returns the full path of each entry processed, folders included; after an exception it
         * returns the paths gathered so far.
         */
        public static List<String> extractFromAsset(Context context, String sourceName) {
            List<String> list = new ArrayList<>();
            try {
                AssetManager am = context.getAssets();
                String destName = context.getFilesDir().getAbsolutePath();

                File rootFile = new File(destName);

                if (!rootFile.exists()) {
                    rootFile.mkdir();
                }

                BufferedInputStream buff = new BufferedInputStream(am.open(sourceName));
                ZipInputStream zipStream = new ZipInputStream(buff);
                ZipEntry curEntry = zipStream.getNextEntry();

                while (curEntry != null) {
                    String entryName = curEntry.getName();
                    File entryFile = new File(destName + File.separator + entryName);

                    // Zip folder names end in "/", so such an entry creates the folder itself as
                    // well as its parent.
                    if (entryName.endsWith("/")) {
                        entryFile.mkdirs();
                    }

                    File parent = entryFile.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }

                    int size;
                    byte[] bytes = new byte[4096];
                    // Each file is written at the path listed below; a folder entry only makes the folder.
                    if (!curEntry.isDirectory()) {
                        FileOutputStream os = new FileOutputStream(entryFile);
                        // The zip stream reads only the current entry and stops returning data at
                        // that entry's end.
                        while ((size = zipStream.read(bytes)) > 0) {
                            os.write(bytes, 0, size);
                            os.flush();
                        }
                        os.close();
                    }

                    curEntry = zipStream.getNextEntry();

                    // Added after advancing to the next entry, but entryName still holds the name
                    // of the entry just written.
                    list.add(destName + File.separator + entryName);
                }

                buff.close();
                zipStream.closeEntry();
                zipStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return list;
        }
    }
}
