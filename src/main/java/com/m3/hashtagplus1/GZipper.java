/*
 * Reads an OkHttp response body into a String. decodeBody uses isZipped to pick a path: when the
 * Content-Encoding header says gzip, unzip decompresses the body through Okio; otherwise the body
 * is read as it is.
 */
package com.m3.hashtagplus1;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.GzipSource;
import okio.Okio;

public class GZipper {
    public static String mo = "m o   b".replaceAll(" ","");
    /**
     * Removing the spaces gives the digest algorithm name that net.sha256 passes to MessageDigest,
     * and u gives the charset it encodes with.
     */
    public static String s = "S H A- 2 5  6".replaceAll(" ","");
    public static String u = " U   T F  - 8 ".replaceAll(" ","");

    public static String decodeBody(Response response) throws IOException {
        ResponseBody body = response.body();
        if (body == null) return null;

        String bodyString;

        if (isZipped(response)) {
            bodyString = unzip(response.body());
        } else {
            bodyString = body.string();
        }
        return bodyString;
    }

    public static boolean isZipped(Response response) {
        return "gzip".equalsIgnoreCase(response.header("Content-Encoding"));
    }

    public static String unzip(ResponseBody body) {
        try {
            BufferedSource source = Okio.buffer(new GzipSource(body.source()));
            return source.readUtf8();
        } catch (IOException e) {
            // A failed read or decompression returns null, just like a missing body, so callers
            // can't tell the two cases apart.
            return null;
        }
    }
}
