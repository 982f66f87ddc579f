/*
 * Performs a blocking GET and returns the status, content type and whole body. An IOException at
 * any step gives the payload built from the URL alone.
 */
package com.elvovia.ad;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads payloads with HTTP GET. A failed connection gives the name-only payload.
 */
final class AssetStore implements ResourceStore {
    AssetStore(Context context) {
    }

    @Override
    public ContentPayload load(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            // Status 400 and above reads the error stream, so an error page still becomes the body
            // alongside its code. A null stream leaves the body empty.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            return new ContentPayload(url, code, connection.getContentType(), body.toByteArray());
        } catch (IOException e) {
            return new ContentPayload(url);
        } finally {
            // Disconnects on every path, after the body has been copied into memory.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
