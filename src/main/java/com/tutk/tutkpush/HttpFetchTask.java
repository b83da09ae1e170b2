/*
 * Performs one HTTP GET on a background thread and hands back its status code and body text.
 * doInBackground reads only the first URL argument and applies 20-second connect and read
 * timeouts. It reads the response as UTF-8 lines and joins them with newlines. The static block
 * installs a process-wide hostname verifier that logs each hostname and then defers to the
 * previous default.
 */
package com.tutk.tutkpush;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpFetchTask extends AsyncTask<String, Void, HttpFetchTask.HttpResponse> {

    /**
     * statusCode stays 0 when the failure comes before a response code is read; body holds either
     * the response text or the exception's text.
     */
    protected static class HttpResponse {
        public int statusCode;
        public String body;
    }

    static {
        // 设置全局HostnameVerifier，所有的Https请求都会调用
        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        // Replaces the verifier for every HttpsURLConnection in the process, not only this task.
        // An empty hostname is rejected before the default check runs.
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                PushLog.INSTANCE.error(TAG, "verify: hostname = " + hostname);
                // 仍交由系统默认校验
                boolean isHost = hostname.length() > 0 && defaultVerifier.verify(hostname, session);
                return isHost;
            }
        });
    }

    @Override
    protected HttpResponse doInBackground(String... params) {
        // With no URL argument the result is null rather than an HttpResponse, so callers must
        // handle both.
        int count = params.length;
        if (count == 0) {
            return null;
        }

        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        String res;
        HttpResponse response;
        response = new HttpResponse();

        try {
            //Create connection
            URL url = new URL(params[0]);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(20000);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("GET");

            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.connect();

            response.statusCode = urlConnection.getResponseCode();

            StringBuilder sb = new StringBuilder();
            // HttpURLConnection throws from getInputStream for status 400 and above. Such a
            // response therefore lands in the catch with statusCode already set and body holding
            // the exception text.
            InputStream in = urlConnection.getInputStream();

            reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String boundary = "\n";

            while ((res = reader.readLine()) != null) {
                // readLine strips CR and LF, and each line, the last included, gets a trailing
                // newline, so a body "a\r\nb" comes back as "a\nb\n".
                sb.append(res).append(boundary);
            }

            reader.close();
            urlConnection.disconnect();
            response.body = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            response.body = e.toString();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        return response;
    }

    private final static String TAG = HttpFetchTask.class.getSimpleName();
}
