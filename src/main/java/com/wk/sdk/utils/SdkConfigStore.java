package com.wk.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

public class SdkConfigStore {

    private static SdkConfigStore instance;
    private static PrefsHelper store;


    private SdkConfigStore(Context context) {
        store = PrefsHelper.getInstance(context);
    }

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
        return TextUtils.isEmpty(str) || "null".equals(str);
    }

    public void clearTokenIfExpired() {
        boolean valid = isTokenValid();
        if (!valid) {
            clearToken();
        }
    }

    public void setFloatMenuDisplayStatus(int status) {
        String prefsName = "SDK_PATH";
        String settingName = "FLOAT_MENU_DISPLAY_STATUS";
        store.putValue(prefsName, settingName, status);
    }

    public void setTokenExpires(long expires) {
        String prefsName = "SDK_PATH";
        String settingName = "TOKEN_EXPIRES";
        store.putValue(prefsName, settingName, expires);
    }

    public void setAppId(String appId) {
        String prefsName = "SDK_PATH";
        String settingName = "APPID";
        store.putValue(prefsName, settingName, appId);
    }

    public void clearToken(){
        setToken("");
        setTokenExpires(0L);
    }

    public void setNoticeStatus(int status) {
        String prefsName = "SDK_PATH";
        String settingName = "NOTICE_STATUS";
        store.putValue(prefsName, settingName, status);
    }

    public void setDeviceOaid(String oaid) {
        String prefsName = "SDK_PATH";
        String settingName = "DEVICE_OAID";
        store.putValue(prefsName, settingName, oaid);
    }

    public String getAppId() {
        String prefsName = "SDK_PATH";
        String settingName = "APPID";
        String defaultValue = "";
        return (String) store.getValue(prefsName, settingName, defaultValue);
    }

    public void setUpdateForce(int force) {
        String prefsName = "SDK_PATH";
        String settingName = "UPDATE_FORCE";
        store.putValue(prefsName, settingName, force);
    }

    public void setFloatMenuUrl(String url) {
        String prefsName = "SDK_PATH";
        String settingName = "FLOAT_MENU_URL";
        store.putValue(prefsName, settingName, url);
    }


    public String getDeviceOaid() {
        String prefsName = "SDK_PATH";
        String settingName = "DEVICE_OAID";
        String defaultValue = "";
        return (String) store.getValue(prefsName, settingName, defaultValue);
    }


    public void setUpdateStatus(int status) {
        String prefsName = "SDK_PATH";
        String settingName = "UPDATE_STATUS";
        store.putValue(prefsName, settingName, status);
    }


    public void setGamehallUrl(String url) {
        String prefsName = "SDK_PATH";
        String settingName = "GAMEHALL_URL";
        store.putValue(prefsName, settingName, url);
    }


    public int getFloatMenuDisplayStatus() {
        String prefsName = "SDK_PATH";
        String settingName = "FLOAT_MENU_DISPLAY_STATUS";
        int defaultValue = 0;
        return (int) store.getValue(prefsName, settingName, defaultValue);
    }


    public String getGamehallUrl() {
        String prefsName = "SDK_PATH";
        String settingName = "GAMEHALL_URL";
        String defaultValue = "";
        return (String) store.getValue(prefsName, settingName, defaultValue);
    }

    public void setGamehallVersion(String version) {
        String prefsName = "SDK_PATH";
        String settingName = "GAMEHALL_VERSION";
        store.putValue(prefsName, settingName, version);
    }

    public String getFloatMenuUrl() {
        String prefsName = "SDK_PATH";
        String settingName = "FLOAT_MENU_URL";
        String defaultValue = "";
        return (String) store.getValue(prefsName, settingName, defaultValue);
    }

    public void setHtml5DownloadUrl(String url) {
        String prefsName = "SDK_PATH";
        String settingName = "HTML5_DOWNLOAD_URL";
        store.putValue(prefsName, settingName, url);
    }

    public String getHtml5DownloadUrl() {
        String prefsName = "SDK_PATH";
        String settingName = "HTML5_DOWNLOAD_URL";
        String defaultValue = "";
        return (String) store.getValue(prefsName, settingName, defaultValue);
    }

    public void setHtml5UpdateVersion(String version) {
        String prefsName = "SDK_PATH";
        String settingName = "HTML5_UPDATE_VERSION";
        store.putValue(prefsName, settingName, version);
    }

    public String getHtml5UpdateVersion() {
        String prefsName = "SDK_PATH";
        String settingName = "HTML5_UPDATE_VERSION";
        String defaultValue = "";
        return (String) store.getValue(prefsName, settingName, defaultValue);
    }

    public void setInitUrlParam(String url) {
        String prefsName = "SDK_PATH";
        String settingName = "INIT_URL_PARAM";
        store.putValue(prefsName, settingName, url);
    }

    public String getInitUrlParam() {
        String prefsName = "SDK_PATH";
        String settingName = "INIT_URL_PARAM";
        String defaultValue = "";
        return (String) store.getValue(prefsName, settingName, defaultValue);
    }

    public void setLoginUrl(String url) {
        String prefsName = "SDK_PATH";
        String settingName = "LOGIN_URL";
        store.putValue(prefsName, settingName, url);
    }

    public String getLoginUrl() {
        String prefsName = "SDK_PATH";
        String settingName = "LOGIN_URL";
        String defaultValue = "";
        return (String) store.getValue(prefsName, settingName, defaultValue);
    }

    public void setLogoutUrl(String url) {
        String prefsName = "SDK_PATH";
        String settingName = "LOGOUT_URL";
        store.putValue(prefsName, settingName, url);
    }

    public String getLogoutUrl() {
        String prefsName = "SDK_PATH";
        String settingName = "LOGOUT_URL";
        String defaultValue = "";
        return (String) store.getValue(prefsName, settingName, defaultValue);
    }

    public void setNoticeUrl(String url) {
        String prefsName = "SDK_PATH";
        String settingName = "NOTICE_URL";
        store.putValue(prefsName, settingName, url);
    }

    public int getNoticeStatus() {
        String prefsName = "SDK_PATH";
        String settingName = "NOTICE_STATUS";
        int defaultValue = 0;
        return (int) store.getValue(prefsName, settingName, defaultValue);
    }

    public void setPayUrl(String url) {
        String prefsName = "SDK_PATH";
        String settingName = "PAY_URL";
        store.putValue(prefsName, settingName, url);
    }

    public String getNoticeUrl() {
        String prefsName = "SDK_PATH";
        String settingName = "NOTICE_URL";
        String defaultValue = "";
        return (String) store.getValue(prefsName, settingName, defaultValue);
    }

    public void setExitUrl(String url) {
        String prefsName = "SDK_PATH";
        String settingName = "EXIT_URL";
        store.putValue(prefsName, settingName, url);
    }

    public String getPayUrl() {
        String prefsName = "SDK_PATH";
        String settingName = "PAY_URL";
        String defaultValue = "";
        return (String) store.getValue(prefsName, settingName, defaultValue);
    }

    public void setReportDataUrl(String url) {
        String prefsName = "SDK_PATH";
        String settingName = "REPORT_DATA_URL";
        store.putValue(prefsName, settingName, url);
    }

    public String getExitUrl() {
        String prefsName = "SDK_PATH";
        String settingName = "EXIT_URL";
        String defaultValue = "";
        return (String) store.getValue(prefsName, settingName, defaultValue);
    }

    public void setToken(String token) {
        String prefsName = "SDK_PATH";
        String settingName = "TOKEN";
        store.putValue(prefsName, settingName, token);
    }

    public String getReportDataUrl() {
        String prefsName = "SDK_PATH";
        String settingName = "REPORT_DATA_URL";
        String defaultValue = "";
        return (String) store.getValue(prefsName, settingName, defaultValue);
    }

    public void setUpdateDownloadUrl(String url) {
        String prefsName = "SDK_PATH";
        String settingName = "UPDATE_DOWMLOAD_URL";
        store.putValue(prefsName, settingName, url);
    }

    public String getToken() {
        String prefsName = "SDK_PATH";
        String settingName = "TOKEN";
        String defaultValue = "";
        return (String) store.getValue(prefsName, settingName, defaultValue);
    }

    public void setUpdateRemark(String remark) {
        String prefsName = "SDK_PATH";
        String settingName = "UPDATE_REMARK";
        store.putValue(prefsName, settingName, remark);
    }

    public long getTokenExpires() {
        String prefsName = "SDK_PATH";
        String settingName = "TOKEN_EXPIRES";
        long defaultValue = 0;
        return (long) store.getValue(prefsName, settingName, defaultValue);
    }

    public void setUpdateVersion(String version) {
        String prefsName = "SDK_PATH";
        String settingName = "UPDATE_VERSION";
        store.putValue(prefsName, settingName, version);
    }

    public String getUpdateDownloadUrl() {
        String prefsName = "SDK_PATH";
        String settingName = "UPDATE_DOWMLOAD_URL";
        String defaultValue = "";
        return (String) store.getValue(prefsName, settingName, defaultValue);
    }

    public int getUpdateForce() {
        String prefsName = "SDK_PATH";
        String settingName = "UPDATE_FORCE";
        int defaultValue = 0;
        return (int) store.getValue(prefsName, settingName, defaultValue);
    }

    public String getUpdateRemark() {
        String prefsName = "SDK_PATH";
        String settingName = "UPDATE_REMARK";
        String defaultValue = "";
        return (String) store.getValue(prefsName, settingName, defaultValue);
    }

    public int getUpdateStatus() {
        String prefsName = "SDK_PATH";
        String settingName = "UPDATE_STATUS";
        int defaultValue = 0;
        return (int) store.getValue(prefsName, settingName, defaultValue);
    }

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
        String prefsName = "SDK_PATH";
        String settingName = "UPDATE_VERSION";
        String defaultValue = "";
        return (String) store.getValue(prefsName, settingName, defaultValue);
    }
}
