/*
 * A single lazily created WebApi performs a blocking HTTP request and returns the whole body as
 * UTF-8 text. Any exception, including a timeout, comes back as "".
 */
package com.lanmetra.tvapp;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One shared client for the streaming link calls.
 */
public class WebApi {
    private static WebApi instance;

    /**
     * Synchronized so that two threads calling at the same time cannot create two instances.
     */
    public static synchronized WebApi getInstance() {
        if (instance == null) {
            instance = new WebApi();
        }
        return instance;
    }

    /**
     * Calls url with the given HTTP method and returns the response body, "" on failure.
     */
    public String webcall(Context context, String url, String method) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            // A server that is unreachable or stalls returns "" after 15 seconds to connect or 30
            // seconds without data.
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            InputStream is = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            is.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
