/*
 * Makes blocking HTTP GET and POST calls and returns the response body as a UTF-8 string, or the
 * literal "failed" on a non-200 status or any I/O error. For POST, the query part of the URL is
 * moved into a form-encoded body. Android refuses network calls on the main thread, so callers run
 * these from background work.
 */
package com.syrovio.vls.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PostData {

    Context context;

    public PostData(Context context) {
        this.context = context;
    }

    public String postData(String url) throws IOException {
        return request(url, "POST");
    }

    public String getData(String url) throws IOException {
        return request(url, "GET");
    }

    /** A POST sends the URL's query as its form body, so that passwords stay out of the URL. */
    private String request(String url, String method) {
        // Only spaces are escaped here, so "a b" becomes "a%20b"; any other reserved character has
        // to be encoded by the caller already.
        url = url.replace(" ", "%20");
        String form = null;
        if (method.equals("POST") && url.contains("?")) {
            form = url.substring(url.indexOf('?') + 1);
            url = url.substring(0, url.indexOf('?'));
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            // Any status other than 200, including other 2xx codes, returns "failed" without
            // reading the body, so callers see the same value for server errors and network
            // errors.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "failed";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (IOException e) {
            NativeUtils.ErrorLog("PostData", url + " : " + e);
            return "failed";
        }
    }
}
