/*
 * Runs one request on a background thread and reports its result to a listener. doInBackground
 * reads the whole reply only when the status is 200; in every other case it stores a code in
 * errorCode and returns null. onPostExecute then chooses the listener callback by whether
 * errorCode is set. params are not used.
 */
package utils;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs a JSON body to baseUrl + tag and hands the reply body to onTaskDone(tag, body), or a
 * failure to onError(tag, code) with the HTTP status as a string ("0" when no answer came), both
 * on the main thread.
 */
public class ZRService extends AsyncTask<String, Void, String> {

    public interface OnTaskDoneListener {
        void onTaskDone(String tag, String response);

        void onError(String tag, String errorCode);
    }

    private final String url;
    private final String tag;
    private final JSONObject body;
    private final OnTaskDoneListener listener;
    /**
     * Written in doInBackground on the background thread and read in onPostExecute; AsyncTask
     * orders the two.
     */
    private String errorCode = null;

    public ZRService(String baseUrl, String tag, JSONObject body, OnTaskDoneListener listener) {
        // The tag is both the URL suffix and the name handed back to the listener, so one listener
        // can tell its requests apart.
        this.url = baseUrl + tag;
        this.tag = tag;
        this.body = body;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // 15 s to connect and 30 s to read. Running out of either time lands in the catch and
            // is reported as "0".
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, is an error, and the body is
            // not read.
            if (status != HttpURLConnection.HTTP_OK) {
                errorCode = String.valueOf(status);
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            // The whole reply is buffered before decoding, so a multibyte UTF-8 character split
            // across two reads stays intact.
            return reply.toString("UTF-8");
        } catch (Exception e) {
            errorCode = "0";
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String response) {
        // With no listener the result is dropped.
        if (listener == null) {
            return;
        }
        if (errorCode != null) {
            listener.onError(tag, errorCode);
        } else {
            listener.onTaskDone(tag, response);
        }
    }
}
