package com.sollavo.v2.utils;

import android.os.AsyncTask;

import com.sollavo.core.utils.Logger;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server whether a stream link answers, off the main thread, and reports valid() for a
 * 2xx or 3xx answer and invalid() for anything else, including no answer and a malformed link.
 */
public class LinkChecker extends AsyncTask<Void, Void, Boolean> {

    private static final int TIMEOUT_MS = 10000;

    private final String url;
    private final ResponseListener listener;

    public LinkChecker(String url, ResponseListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            return code >= 200 && code < 400;
        } catch (Exception e) {
            Logger.logE("LinkChecker: " + url + " can't be reached", e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean valid) {
        if (valid) {
            listener.valid();
        } else {
            listener.invalid();
        }
    }

    public interface ResponseListener {
        void invalid();

        void valid();
    }
}
