/*
 * Lazily created process-wide singleton that reads and writes SDK settings through PrefsHelper,
 * all under the single group key "SDK_PATH" with one key per setting. Each getter casts what
 * getValue returns to the type of the default it passes, "" for strings and 0 for numbers, so a
 * key must be written with the same type it is read as. Token validity combines the stored token
 * with an expiry stored in seconds since the epoch.
 */
package com.wk.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

public class SdkConfigStore {

    private static SdkConfigStore instance;
    /**
     * Static but assigned in the constructor, so it holds the helper made from the first context
     * passed to getInstance.
     */
    private static PrefsHelper store;


    private SdkConfigStore(Context context) {
        store = PrefsHelper.getInstance(context);
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static SdkConfigStore getInstance(Context context) {
        if (instance == null) {
            synchronized (SdkConfigStore.class) {
                if (instance == null) {
                    instance = new SdkConfigStore(context);
                }
            }
        }
        return instance;
    }


    private static boolean isZero(long expires){
        return expires == 0;
    }

    private static boolean isEmptyOrNull(String str){
        // The text "null" counts as empty too, so a token stored as that string is treated as
        // missing.
        return TextUtils.isEmpty(str) || "null".equals(str);
    }

    /**
     * Clears the stored token and expiry whenever isTokenValid fails, including when there was no
     * token to begin with.
     */
    public void clearTokenIfExpired() {
        if (!isTokenValid()) {
            clearToken();
        }
    }

    public void setFloatMenuDisplayStatus(int status) {
        // Stored as an int; getFloatMenuDisplayStatus casts the value back to int, so the types
        // must match.
        store.putValue("SDK_PATH", "FLOAT_MENU_DISPLAY_STATUS", status);
    }

    /**
     * Expects seconds, not milliseconds: isTokenValid multiplies this value by 1000 before
     * comparing it with the clock.
     */
    public void setTokenExpires(long expires) {
        store.putValue("SDK_PATH", "TOKEN_EXPIRES", expires);
    }

    public void setAppId(String appId) {
        store.putValue("SDK_PATH", "APPID", appId);
    }

    /**
     * Writes an empty token and a zero expiry, which isTokenValid rejects on either check.
     */
    public void clearToken(){
        setToken("");
        setTokenExpires(0L);
    }

    public void setNoticeStatus(int status) {
        store.putValue("SDK_PATH", "NOTICE_STATUS", status);
    }

    public void setDeviceOaid(String oaid) {
        store.putValue("SDK_PATH", "DEVICE_OAID", oaid);
    }

    public String getAppId() {
        return (String) store.getValue("SDK_PATH", "APPID", "");
    }

    public void setUpdateForce(int force) {
        store.putValue("SDK_PATH", "UPDATE_FORCE", force);
    }

    public void setFloatMenuUrl(String url) {
        store.putValue("SDK_PATH", "FLOAT_MENU_URL", url);
    }


    public String getDeviceOaid() {
        return (String) store.getValue("SDK_PATH", "DEVICE_OAID", "");
    }


    public void setUpdateStatus(int status) {
        store.putValue("SDK_PATH", "UPDATE_STATUS", status);
    }


    public void setGamehallUrl(String url) {
        store.putValue("SDK_PATH", "GAMEHALL_URL", url);
    }


    public int getFloatMenuDisplayStatus() {
        return (int) store.getValue("SDK_PATH", "FLOAT_MENU_DISPLAY_STATUS", 0);
    }


    public String getGamehallUrl() {
        return (String) store.getValue("SDK_PATH", "GAMEHALL_URL", "");
    }

    public void setGamehallVersion(String version) {
        store.putValue("SDK_PATH", "GAMEHALL_VERSION", version);
    }

    public String getFloatMenuUrl() {
        return (String) store.getValue("SDK_PATH", "FLOAT_MENU_URL", "");
    }

    public void setHtml5DownloadUrl(String url) {
        store.putValue("SDK_PATH", "HTML5_DOWNLOAD_URL", url);
    }

    public String getHtml5DownloadUrl() {
        return (String) store.getValue("SDK_PATH", "HTML5_DOWNLOAD_URL", "");
    }

    public void setHtml5UpdateVersion(String version) {
        store.putValue("SDK_PATH", "HTML5_UPDATE_VERSION", version);
    }

    public String getHtml5UpdateVersion() {
        return (String) store.getValue("SDK_PATH", "HTML5_UPDATE_VERSION", "");
    }

    public void setInitUrlParam(String urlParam) {
        store.putValue("SDK_PATH", "INIT_URL_PARAM", urlParam);
    }

    public String getInitUrlParam() {
        return (String) store.getValue("SDK_PATH", "INIT_URL_PARAM", "");
    }

    public void setLoginUrl(String url) {
        store.putValue("SDK_PATH", "LOGIN_URL", url);
    }

    public String getLoginUrl() {
        return (String) store.getValue("SDK_PATH", "LOGIN_URL", "");
    }

    public void setLogoutUrl(String url) {
        store.putValue("SDK_PATH", "LOGOUT_URL", url);
    }

    public String getLogoutUrl() {
        return (String) store.getValue("SDK_PATH", "LOGOUT_URL", "");
    }

    public void setNoticeUrl(String url) {
        store.putValue("SDK_PATH", "NOTICE_URL", url);
    }

    public int getNoticeStatus() {
        return (int) store.getValue("SDK_PATH", "NOTICE_STATUS", 0);
    }

    public void setPayUrl(String url) {
        store.putValue("SDK_PATH", "PAY_URL", url);
    }

    public String getNoticeUrl() {
        return (String) store.getValue("SDK_PATH", "NOTICE_URL", "");
    }

    public void setExitUrl(String url) {
        store.putValue("SDK_PATH", "EXIT_URL", url);
    }

    public String getPayUrl() {
        return (String) store.getValue("SDK_PATH", "PAY_URL", "");
    }

    public void setReportDataUrl(String url) {
        store.putValue("SDK_PATH", "REPORT_DATA_URL", url);
    }

    public String getExitUrl() {
        return (String) store.getValue("SDK_PATH", "EXIT_URL", "");
    }

    public void setToken(String token) {
        store.putValue("SDK_PATH", "TOKEN", token);
    }

    public String getReportDataUrl() {
        return (String) store.getValue("SDK_PATH", "REPORT_DATA_URL", "");
    }

    public void setUpdateDownloadUrl(String url) {
        // The key text is shared with getUpdateDownloadUrl and must match it exactly in both
        // places.
        store.putValue("SDK_PATH", "UPDATE_DOWMLOAD_URL", url);
    }

    public String getToken() {
        return (String) store.getValue("SDK_PATH", "TOKEN", "");
    }

    public void setUpdateRemark(String remark) {
        store.putValue("SDK_PATH", "UPDATE_REMARK", remark);
    }

    public long getTokenExpires() {
        // The cast only succeeds for a value stored as a Long, as setTokenExpires writes it; a
        // value of another type stored under this key would fail the cast.
        return (long) store.getValue("SDK_PATH", "TOKEN_EXPIRES", 0L);
    }

    public void setUpdateVersion(String version) {
        store.putValue("SDK_PATH", "UPDATE_VERSION", version);
    }

    public String getUpdateDownloadUrl() {
        return (String) store.getValue("SDK_PATH", "UPDATE_DOWMLOAD_URL", "");
    }

    public int getUpdateForce() {
        return (int) store.getValue("SDK_PATH", "UPDATE_FORCE", 0);
    }

    public String getUpdateRemark() {
        return (String) store.getValue("SDK_PATH", "UPDATE_REMARK", "");
    }

    public int getUpdateStatus() {
        return (int) store.getValue("SDK_PATH", "UPDATE_STATUS", 0);
    }

    /**
     * Valid only with a token that is not empty or "null", a non-zero expiry, and a clock no later
     * than that expiry. For expires = 2000000000, the limit is 2000000000000 ms; the token stays
     * valid while currentTimeMillis is at or below that value.
     */
    public boolean isTokenValid() {
        String token = getToken();
        long expires = getTokenExpires();
        if (isEmptyOrNull(token)) return false;
        if (isZero(expires)) return false;
        if (System.currentTimeMillis() > (expires * 1000L))
            return false;
        return true;
    }


    public String getUpdateVersion() {
        return (String) store.getValue("SDK_PATH", "UPDATE_VERSION", "");
    }
}
