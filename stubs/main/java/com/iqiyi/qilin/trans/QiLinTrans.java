package com.iqiyi.qilin.trans;

import android.content.Context;

import org.json.JSONObject;

/**
 * STAND-IN for the iqiyi (qilin) ad-tracking SDK, which is not rebuilt: it prints each call and
 * its values.
 */
public class QiLinTrans {

    public static void setDebug(TransParam.LogLevel level, boolean saveLog, String path) {
        System.out.println("[iqiyi stand-in] setDebug " + level);
    }

    public static void init(Context context, String appId, String channel, String oaid) {
        System.out.println("[iqiyi stand-in] init appId=" + appId + " channel=" + channel + " oaid=" + oaid);
    }

    public static void uploadTrans(String event) {
        System.out.println("[iqiyi stand-in] " + event);
    }

    public static void uploadTrans(String event, JSONObject values) {
        System.out.println("[iqiyi stand-in] " + event + " " + values);
    }
}
