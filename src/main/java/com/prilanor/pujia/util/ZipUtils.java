/*
 * Unpacks a zip archive into a folder on disk, writing each file entry through one shared 8 KB
 * buffer. The archive and each entry's streams are closed in finally blocks.
 */
package com.prilanor.pujia.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    /**
     * Unpacks every entry of zipFile under folderPath, keeping the entries' folders. A failure is
     * logged and leaves what was written so far.
     */
    public static void upZipFile(File zipFile, String folderPath) {
        try {
            ZipFile zf = new ZipFile(zipFile);
            try {
                byte[] buffer = new byte[8192];
                for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements();) {
                    ZipEntry entry = entries.nextElement();
                    // Each entry's name is a path relative to folderPath, so nested entries land
                    // in matching subfolders.
                    File target = new File(folderPath, entry.getName());
                    if (entry.isDirectory()) {
                        target.mkdirs();
                        continue;
                    }
                    // A file entry can come before, or without, an entry for its folder, so its
                    // parent folders are made here first.
                    target.getParentFile().mkdirs();
                    InputStream in = zf.getInputStream(entry);
                    OutputStream out = new FileOutputStream(target);
                    try {
                        // read returns -1 at the end of the entry, which ends the copy; each pass
                        // writes only the n bytes just read.
                        for (int n; (n = in.read(buffer)) > 0;) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                }
            } finally {
                zf.close();
            }
        } catch (IOException e) {
            CLog.e("upZipFile " + e);
        }
    }
}
