package utils;

import android.app.Activity;
import android.app.ProgressDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;

/**
 * Download helpers: progress text, a failed download, closing what a download opened.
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

    /**
     * Ends a zip download that failed: on the screen's thread, closes its progress dialog and shows
     * the download-failed alert.
     */
    public static void failed(final Activity activity, final ProgressDialog dialog) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                dialog.dismiss();
                ((Globarvar) activity.getApplication()).zipDownloadFailed(activity);
            }
        });
    }

    /** Closes a download's file and connection; either may not have been opened. */
    public static void release(OutputStream file, HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
