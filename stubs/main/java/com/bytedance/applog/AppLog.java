package com.bytedance.applog;

import android.content.Context;

/**
 * STAND-IN for the toutiao (bytedance) ad-tracking SDK, which is not rebuilt: it prints each call
 * and its values.
 */
public class AppLog {

    public static void setEnableLog(boolean enable) {
        System.out.println("[toutiao stand-in] AppLog.setEnableLog " + enable);
    }

    public static void init(Context context, InitConfig config) {
        System.out.println("[toutiao stand-in] AppLog.init " + config);
    }
}
