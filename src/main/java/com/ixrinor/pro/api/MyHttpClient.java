package com.ixrinor.pro.api;

import com.ixrinor.pro.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Blocking HTTP GET used by the synchronous path of BaseApi. Like BaseApi's multipart POST, it
 * sends the User-Agent and Accept-Language headers and returns the body whatever the HTTP status.
 */
public class MyHttpClient {

    private final String url;
    private final boolean gzip;

    /**
     * @param gzip ask for a gzip-compressed body (it is unpacked before it is returned)
     */
    public MyHttpClient(String url, boolean gzip) {
        this.url = url;
        this.gzip = gzip;
    }

    public byte[] get() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", Utils.getUserAgent());
            connection.setRequestProperty("Accept-Language", Utils.getLanguageCode());
            if (gzip) {
                connection.setRequestProperty("Accept-Encoding", "gzip");
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                return new byte[0];
            }
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            try {
                return readAll(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
