/*
 * Sends a form POST off the calling thread and tries a list of fallback URLs in order. Only the
 * first 2xx reply body reaches the request's callback. RequestData carries both the alternating
 * key/value segments and that callback. The body is encoded once and reused for every URL. Nothing
 * is shared between calls beyond what the caller passes in.
 */
package com.tornelor.fast.connection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class HttpRequestSender {

    /**
     * Posts the segments, read as key, value, key, value..., as a form to each URL in turn until
     * one answers 2xx, and hands that answer to the callback. Runs on a thread of its own.
     */
    public static void send(final RequestData requestData, final String[] requestUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder form = new StringBuilder();
                // The condition i + 1 < length pairs every key with a value, so an odd trailing
                // segment is dropped; for example, five segments give two pairs.
                for (int i = 0; i + 1 < requestData.segments.length; i += 2) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(requestData.segments[i], StandardCharsets.UTF_8)).append('=')
                            .append(URLEncoder.encode(requestData.segments[i + 1], StandardCharsets.UTF_8));
                }
                // The body is built once before the loop, so every URL receives identical bytes.
                byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
                // Non-2xx answers and exceptions both fall through to the next URL. If every URL
                // fails, the callback is never called and nothing tells the caller.
                for (String url : requestUrl) {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body);
                        }
                        int code = connection.getResponseCode();
                        // Integer division maps 200 to 299 onto 2; for example, 204 / 100 == 2 but
                        // 302 / 100 == 3.
                        if (code / 100 == 2) {
                            String result;
                            try (InputStream in = connection.getInputStream()) {
                                result = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                            }
                            // The callback runs on this worker thread, not on the thread that
                            // called send.
                            requestData.callback.onSuccess(result, url);
                            // Returning here stops the loop, so later URLs are not contacted after
                            // a success.
                            return;
                        }
                        System.out.println("HttpRequestSender: " + url + " answered " + code);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
