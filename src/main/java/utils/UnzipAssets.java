/*
 * Streams each entry of dir/zipName through one 8 KB buffer into a file under dir/unzip, creating
 * folders as needed.
 */
package utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a downloaded zip that lies in a folder.
 */
public class UnzipAssets {

    /**
     * Extracts dir/zipName into dir/unzip/. Existing files are replaced only when isReWrite is
     * true.
     */
    public static void unZip(Context context, String zipName, String dir, boolean isReWrite) throws IOException {
        File outDir = new File(dir, "unzip");
        outDir.mkdirs();
        ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(dir, zipName)));
        try {
            byte[] buffer = new byte[8192];
            // Entries arrive in archive order, and a folder may have no entry of its own, so each
            // file's parent folders are also created before it is written.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(outDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // With isReWrite false an existing file is kept, and getNextEntry skips over the
                // unread bytes of that entry.
                if (file.exists() && !isReWrite) {
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    // zip.read returns -1 at the end of the current entry, not at the end of the
                    // archive.
                    for (int n; (n = zip.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            // Because this close is in a finally block, the archive stream is also closed when
            // writing a file throws.
            zip.close();
        }
    }
}
