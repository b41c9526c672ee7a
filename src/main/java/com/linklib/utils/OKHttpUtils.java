/*
 * Wraps one shared OkHttp client for blocking GETs: get builds the request from the url, query
 * parameters and headers, and getJsonUrlStr and download turn its response into text or a saved
 * file. Every failure, from a malformed url to a status outside 2xx, is logged through MLog and
 * becomes null.
 */
package com.linklib.utils;

import java.io.File;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.ByteString;
import okio.Okio;

/** Plain GETs on one shared OkHttp client. Each gives null on any failure. */
public class OKHttpUtils {
    private static final String TAG = "OKHttpUtils";
    private static final OKHttpUtils INS = new OKHttpUtils();
    private final OkHttpClient client = new OkHttpClient();

    public static OKHttpUtils getIns() {
        return INS;
    }

    public String getUrlStr(String url) {
        return getJsonUrlStr(url, null, null);
    }

    /** GETs url with these headers and query parameters (either may be null); the body's text. */
    public String getJsonUrlStr(String url, Map<String, String> headers, Map<String, String> params) {
        // try-with-resources closes the response, which frees its connection, on every path.
        try (Response response = get(url, headers, params)) {
            // isSuccessful means a status from 200 to 299; the body of any other status is
            // dropped.
            return response.isSuccessful() ? response.body().string() : null;
        } catch (Exception e) {
            MLog.d(TAG, url + " " + e);
            return null;
        }
    }

    /** Saves what url gives into dest; the MD5 (hex) of what was saved. */
    public String download(String url, File dest) {
        try (Response response = get(url, null, null)) {
            if (!response.isSuccessful()) {
                return null;
            }
            // The whole body is read into memory before the file is opened, so a failed read
            // leaves dest untouched.
            ByteString bytes = response.body().source().readByteString();
            try (BufferedSink sink = Okio.buffer(Okio.sink(dest))) {
                sink.write(bytes);
            }
            // The checksum covers exactly the bytes that were written, as lowercase hex.
            return bytes.md5().hex();
        } catch (Exception e) {
            MLog.d(TAG, url + " " + e);
            return null;
        }
    }

    private Response get(String url, Map<String, String> headers, Map<String, String> params) throws Exception {
        // HttpUrl.get throws on a malformed url, which both callers catch.
        HttpUrl.Builder target = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> p : params.entrySet()) {
                // Each parameter is added in encoded form; a null map adds none.
                target.addQueryParameter(p.getKey(), p.getValue());
            }
        }
        Request.Builder request = new Request.Builder().url(target.build());
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                // header replaces any earlier value under the same name.
                request.header(h.getKey(), h.getValue());
            }
        }
        // execute blocks the calling thread until the response arrives.
        return client.newCall(request.build()).execute();
    }
}
