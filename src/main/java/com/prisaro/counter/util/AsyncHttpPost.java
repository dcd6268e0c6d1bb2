/*
 * Runs one form-encoded POST off the main thread and delivers the reply on it. doInBackground
 * sends params[1] as the field "data" to the URL in params[0] and returns the trimmed reply body;
 * onPostExecute then passes that string to the listener set before execution. A status other than
 * 200 or any exception ends in an empty result.
 */
package com.prisaro.counter.util;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import timber.log.Timber;

/**
 * Posts one value in the form field "data" to a URL and hands the reply text to the listener on
 * the main thread. A failed request hands over "", never null.
 */
public class AsyncHttpPost extends AsyncTask<String, Void, String> {

    public interface Listener {
        void onResult(String result);
    }

    private Listener mListener;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * params[0] is the URL, params[1] the value.
     */
    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                // The value is URL-encoded before the field name is prefixed, so '&' or '=' in it
                // cannot start another field; "a b" goes out as data=a+b.
                out.write(("data=" + URLEncoder.encode(params[1], "UTF-8")).getBytes("UTF-8"));
            }
            // Only 200 counts as success; any other status returns at once without reading a body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                // read blocks until it has at least one byte or returns -1 at the end of the
                // stream, so the loop ends exactly at the end.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    reply.write(buffer, 0, n);
                }
            }
            // Trimming drops surrounding whitespace, so a reply of "ACK" followed by a newline
            // compares equal to "ACK".
            return reply.toString("UTF-8").trim();
        } catch (Exception e) {
            // Every failure, from a bad URL to a broken connection, is logged and turned into the
            // empty result.
            Timber.e(e);
            return "";
        } finally {
            // Runs on every path, including the early returns above.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // A task executed without a listener simply drops its result.
        if (mListener != null) {
            mListener.onResult(result);
        }
    }
}
