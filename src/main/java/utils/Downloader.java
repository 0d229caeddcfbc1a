package utils;

import java.text.DecimalFormat;

/**
 * Download progress helpers.
 */
public class Downloader {

    /**
     * Formats a byte count as B, KB, MB or GB with two decimals, e.g. 1536 gives "1.50KB".
     */
    public static String FormetFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1048576) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1073741824) {
            return df.format(size / 1048576.0) + "MB";
        }
        return df.format(size / 1073741824.0) + "GB";
    }
}
