/*
 * Offers two blocking reachability probes. isCheckNetwork sends an HTTP request and accepts only
 * status 200. isNetworkOnline runs the system ping command and accepts only exit status 0. Both
 * turn every I/O or interrupt failure into false.
 */
package com.tutk.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NetworkUtils {

    public static boolean isCheckNetwork(String myUrl) {
        HttpURLConnection httpURLConnection;
        int code;
        // A null argument falls back to a fixed default URL, so callers can probe without naming a
        // host.
        if (myUrl == null) {
            myUrl = "https://www.apple.com/";
        }
        httpURLConnection = null;
        try {
            URL url = new URL(myUrl);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setReadTimeout(15000); //milliseconds
            httpURLConnection.setConnectTimeout(15000); // milliseconds
            httpURLConnection.addRequestProperty("User-Agent", "Mozilla/5.0 " +
                    "(Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, " +
                    "like Gecko) Chrome/46.0.2490.71 Safari/537.36");
            // With redirects followed, a redirect that ends on a page answering 200 counts as
            // online; any other final status, such as 204 or 404, returns false.
            httpURLConnection.setInstanceFollowRedirects(true);
            code = httpURLConnection.getResponseCode();
            return code == 200;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Disconnecting in finally releases the connection on every return path, including the
            // failure paths.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    public static boolean isNetworkOnline() {
        Runtime runtime = Runtime.getRuntime();
        try {
            Process process = runtime.exec("ping -c 3 114.114.114.114");
            // Blocks until ping exits; any nonzero exit, and any exec or interrupt failure, is
            // treated as offline.
            int waitProcess = process.waitFor(); // process exit value
            if (waitProcess == 0) {
                return true;
            } else {
                return false;
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }
}
