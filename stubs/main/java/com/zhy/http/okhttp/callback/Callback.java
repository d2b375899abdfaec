package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Part of the okhttputils REPLACEMENT (see OkHttpUtils): turns a response into T on okhttp3's
 * thread; the other methods run on the main looper.
 */
public abstract class Callback<T> {

    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onResponse(T response, int id);

    public abstract void onError(Call call, Exception e, int id);

    public void inProgress(float progress, long total, int id) {
    }
}
