package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.request.RequestBuilder;

import okhttp3.OkHttpClient;

/**
 * REPLACEMENT of the okhttputils library (com.zhy.http.okhttp), which no registry serves: only the
 * members the SDK calls, written from those calls. The HTTP work is okhttp3's; callbacks are
 * delivered on the main looper.
 */
public class OkHttpUtils {

    private static OkHttpClient client;
    private static Handler mainHandler;

    public static void initClient(OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    public static RequestBuilder get() {
        return new RequestBuilder("GET");
    }

    public static RequestBuilder post() {
        return new RequestBuilder("POST");
    }

    /** Runs the task on the main looper. */
    public static void runOnMain(Runnable task) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(task);
    }
}
