/*
 * Base class for result callbacks that funnels success, failure and cancel into one postDone call
 * with a numeric flag and a map. The flags are 1 for success, 0 for failure and 2 for cancel. The
 * String overloads wrap the text in a new map under the key "msg". internalDone always delivers on
 * the main thread.
 */
package com.wk.sdk.listener;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public abstract class WkBaseListener {

    public WkBaseListener() {
    }

    /**
     * When called off the main thread, it posts the work to the main looper, so postDone runs
     * later, after this method has already returned.
     */
    public void internalDone(final int flag, final Map map) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    postDone(flag, map);
                }
            });
        } else {
            postDone(flag, map);
        }
    }

    protected abstract void postDone(int flag, Map map);

    public void internalCancel(String content) {
        Map map = new HashMap();
        map.put("msg", content);
        internalDone(2, map);
    }

    public void internalCancel(Map map) {
        internalDone(2, map);
    }

    public void internalFailed(String content) {
        Map map = new HashMap();
        map.put("msg", content);
        internalDone(0, map);
    }

    public void internalFailed(Map map) {
        internalDone(0, map);
    }

    public void internalSuccess(String content) {
        Map map = new HashMap();
        map.put("msg", content);
        internalDone(1, map);
    }

    public void internalSuccess(Map map) {
        internalDone(1, map);
    }
}
