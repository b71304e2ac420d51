/*
 * Builds a GET URL from a host (or the base URL in the ebook.server property), a path and query
 * pairs. It then downloads the body in a task given to TaskExecutor, parses it with the caller's
 * DataParser and posts the result to the main looper. Every outcome, no network included, reaches
 * the HttpCallback through mainHandler, so callbacks always run on the main thread. When request
 * is called on the main thread, even the no-network failure arrives after it returns. Each request
 * ends in exactly one onSuccess or onFailure call, and the shared instance keeps no per-request
 * state.
 */
package com.lanrilin.ebook.net.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.lanrilin.ebook.executor.TaskExecutor;
import com.lanrilin.ebook.net.request.parser.DataParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Sends GET requests off the main thread and hands the parsed answer back on the main thread.
 */
public class HttpClient {

    /** No network connection. */
    public static final int ERROR_NO_NETWORK = 0x00010001;

    /** The request failed or the server answered with a status other than 200. */
    public static final int ERROR_REQUEST_FAILED = 0x00010002;

    /**
     * System property naming a base URL (such as http://127.0.0.1:8080) that takes the place of
     * the host each caller names. Unset, the callers' hosts are used.
     */
    public static final String SERVER_PROPERTY = "ebook.server";

    private static HttpClient instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The context is neither stored nor used; synchronized makes two first calls from different
     * threads share one instance.
     */
    public static synchronized HttpClient getInstance(Context context) {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    /**
     * The params form the query string as given: callers URL-encode the values. Every caller
     * passes false for cacheable, and no answer is cached.
     */
    public void request(Context context, String host, String path, boolean cacheable,
            List<BasicNameValuePair> params, final HttpCallback callback, final DataParser parser) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts the same as having no active network.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            // Returning here means no URL is built and no task is queued.
            fail(callback, ERROR_NO_NETWORK);
            return;
        }
        // Read on every call, so setting or clearing the property takes effect for the next
        // request without a new client.
        String server = System.getProperty(SERVER_PROPERTY);
        StringBuilder url = new StringBuilder(server != null ? server : host).append(path);
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                // The first pair opens the query with '?' and later ones join with '&', so
                // [(a,1),(b,2)] gives ?a=1&b=2; a null or empty list adds nothing.
                url.append(i == 0 ? '?' : '&').append(params.get(i).getName()).append('=').append(params.get(i).getValue());
            }
        }
        // Copied into a final local so the anonymous task below can use it.
        final String address = url.toString();
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
                    // Five seconds to connect and ten to wait between reads; a timeout throws and
                    // ends in the catch below.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(10000);
                    // Only 200 counts as success: a 204 and a 404 are both reported as
                    // ERROR_REQUEST_FAILED.
                    if (conn.getResponseCode() != 200) {
                        conn.disconnect();
                        fail(callback, ERROR_REQUEST_FAILED);
                        return;
                    }
                    InputStream input = conn.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int length;
                    // read returns -1 at the end of the stream, so the loop collects the whole
                    // body in pieces of up to 4096 bytes.
                    while ((length = input.read(buffer)) >= 0) {
                        body.write(buffer, 0, length);
                    }
                    input.close();
                    conn.disconnect();
                    // The body is decoded and parsed inside the task, not on the main thread; an
                    // exception from the parser lands in the catch, so the caller sees a failure
                    // instead of a result.
                    final Object data = parser.parseResponse(body.toString("UTF-8"));
                    // Only the parsed object crosses to the main thread, and onSuccess runs there
                    // after the connection has been closed.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(data);
                        }
                    });
                } catch (Exception e) {
                    // Refused connections, timeouts, read errors and parser exceptions all end in
                    // this one code.
                    fail(callback, ERROR_REQUEST_FAILED);
                }
            }
        });
    }

    /**
     * Posting rather than calling keeps onFailure on the main thread, whether fail is reached from
     * request itself or from the task.
     */
    private void fail(final HttpCallback callback, final int errorCode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(errorCode);
            }
        });
    }

    public interface HttpCallback {

        void onSuccess(Object data);

        void onFailure(int errorCode);
    }
}
