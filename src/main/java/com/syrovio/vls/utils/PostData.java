package com.syrovio.vls.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

    private String request(String url, String method) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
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
