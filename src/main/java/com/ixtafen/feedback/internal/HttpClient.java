/*
 * Sends one blocking HTTP request per call and returns its status code with the body decoded as
 * UTF-8. get and both post forms go through request, which applies the caller's headers, writes a
 * JSON body when one is given, and reads the success or error stream according to the status. The
 * connection is disconnected however the call ends, and I/O failures propagate to the caller, so
 * calls belong off the main thread.
 */
package com.ixtafen.feedback.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/** Blocking JSON requests over HttpURLConnection. */
final class HttpClient {
    /**
     * Used for both the connect timeout and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT_MS = 15000;

    static final class Response {
        final int code;
        /** The response or error body; null when there is none. */
        final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    Response get(String url) throws IOException {
        return request("GET", url, null, Collections.emptyMap());
    }

    Response post(String url, String body) throws IOException {
        return post(url, body, Collections.emptyMap());
    }

    Response post(String url, String body, Map<String, String> headers) throws IOException {
        return request("POST", url, body, headers);
    }

    private Response request(String method, String url, String body, Map<String, String> headers) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                // This is set after the caller's headers, so it replaces any Content-Type they
                // passed whenever a body is sent.
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            final int code = connection.getResponseCode();
            // Codes of 400 and above are read from the error stream, which can be null, for
            // example when the server sent no body.
            final InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (stream == null) return new Response(code, null);
            try (InputStream in = stream) {
                return new Response(code, new String(Helper.readBytes(in), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }
}
