/*
 * Builds the SDK's web page and API addresses from CoreConfig and appends a token query parameter
 * to each one except the init address. The pay address also carries URL-encoded order fields. The
 * login and quit page addresses carry device parameters, parsed from a JSON string, before the
 * token is added. Below Android 4.4 the login and quit builders fall back to legacy addresses that
 * receive only the token.
 */
package com.wk.sdk.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.wk.sdk.core.SdkManager.CoreConfig;
import com.wk.sdk.entity.WkPayRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UrlBuilder {

    /**
     * 初始化地址
     */
    public static String getInitUrl() {
        return "https://www.sdkhost.example/m/sdk/index/init/";
    }

    /**
     * 悬浮菜单地址
     */
    public static String getFloatMenuUrl() {
        String floatMenuUrl = CoreConfig.getFloatMenuUrl();
        return appendToken(floatMenuUrl);
    }

    /**
     * 公告地址
     */
    public static String getNoticeUrl() {
        String noticeUrl = CoreConfig.getNoticeUrl();
        return appendToken(noticeUrl);
    }

    /**
     * 渠道地址
     */
    public static String getChannelUrl() {
        String channelUrl = CoreConfig.getChannelUrl();
        return appendToken(channelUrl);
    }

    /**
     * 支付地址
     */
    public static String buildPayUrl(WkPayRequest payInfo) {
        String payUrl = CoreConfig.getPayUrl();
        payUrl = appendToken(payUrl);

        // HashMap iteration order is unspecified, so the order of the query fields is not fixed;
        // values are encoded but keys are written as they are.
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", urlEncode(CoreConfig.getAppId()));
        params.put("uid", urlEncode(payInfo.getUid()));
        params.put("goodsid", urlEncode(payInfo.getGoodsId()));
        params.put("goodsname", urlEncode(payInfo.getGoodsName()));
        params.put("money", urlEncode(payInfo.getMoney()));
        params.put("cporderid", urlEncode(payInfo.getCpOrderId()));
        params.put("cpcustom", urlEncode(payInfo.getCpCustom()));
        params.put("roleid", urlEncode(payInfo.getRoleId()));
        params.put("serverid", urlEncode(payInfo.getServerId()));

        StringBuffer sb = new StringBuffer();
        sb.append(payUrl);

        for (Map.Entry<String, String> kv : params.entrySet()) {
            String separator = "?";
            if (payUrl.contains("?")) {
                separator = "&";
            }
            sb.append(separator).append(kv.getKey()).append("=").append(kv.getValue());
        }

        return sb.toString();
    }

    /**
     * 战报上报地址
     */
    public static String getReportUrl() {
        String reportUrl = CoreConfig.getReportUrl();
        reportUrl = appendToken(reportUrl);
        return reportUrl;
    }

    /**
     * 注销地址
     */
    public static String getLogoutUrl() {
        String logoutUrl = CoreConfig.getLogoutUrl();
        logoutUrl = appendToken(logoutUrl);
        return logoutUrl;
    }

    /**
     * 带有设备基础信息的登录页URL
     */
    public static String buildLoginPageUrl(Context context) {
        /**
         * 判断系统是否小于4.4，小于4.4用老的降级登录H5页
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return appendToken(CoreConfig.getLegacyLoginUrl());
        }
        String pageUrl = Html5PackageManager.getLoginPageUrl(context);
        String deviceParam = CoreConfig.getDeviceParams();
        try {
            // If the device string fails to parse, pageUrl keeps no device parameters, and the
            // token is still appended.
            JSONObject parseObject = JSONObject.parseObject(deviceParam);
            pageUrl = appendQueryParams(pageUrl, parseObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return appendToken(pageUrl);
    }

    /**
     * 带有设备基础信息的退出页URL
     */
    public static String buildQuitPageUrl(Context context) {
        /**
         * 判断系统是否小于4.4，小于4.4用老的降级退出H5页
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return appendToken(CoreConfig.getLegacyQuitUrl());
        }
        String pageUrl = Html5PackageManager.getQuitPageUrl(context);
        String deviceParam = CoreConfig.getDeviceParams();
        try {
            // Same fallback as the login page: a parse failure still yields the page address with
            // a token.
            JSONObject parseObject = JSONObject.parseObject(deviceParam);
            pageUrl = appendQueryParams(pageUrl, parseObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return appendToken(pageUrl);
    }

    // 为url追加token
    private static String appendToken(String url) {
        try {
            Map<String, String> tokens = new HashMap<String, String>();
            // When not logged in the token is empty, so the result still gains "token=" with no
            // value rather than omitting it.
            tokens.put("token", CoreConfig.isLoggedIn() ? CoreConfig.getToken() : "");

            for (Map.Entry<String, String> kv : tokens.entrySet()) {
                // token是否已存在
                if (url.contains(kv.getKey())) {
                    // Rewrites each "token=..." pair up to the next '&', e.g. "a?token=old&b=1"
                    // becomes "a?token=new&b=1".
                    url = url.replaceAll("(" + kv.getKey() + "=[^&]*)", kv.getKey() + "=" + kv.getValue());
                } else {
                    String separator = "?";
                    if (url.contains("?")) {
                        separator = "&";
                    }
                    url = url + separator + kv.getKey() + "=" + kv.getValue();
                }
            }
        } catch (Exception e) {
        	// On an exception the URL is returned as it stood before the failing step.
        	e.printStackTrace();
        }

        return url;
    }

    /**
     * 将map拼接成get参数并追加到url后面
     *
     * @param params 待拼接的参数map
     */
    private static String appendQueryParams(String url, Map<String, Object> params) {
        try {
            Uri mUri = Uri.parse(url);
            Uri.Builder mBuilder = mUri.buildUpon();
            Iterator<Map.Entry<String, Object>> mIterator = params.entrySet().iterator();
            while (mIterator.hasNext()) {
                Map.Entry<String, Object> mEntry = mIterator.next();
                // String.valueOf turns a null key or value into the text "null";
                // appendQueryParameter percent-encodes both.
                mBuilder.appendQueryParameter(String.valueOf(mEntry.getKey()), String.valueOf(mEntry.getValue()));
            }
            StringBuffer sbf = new StringBuffer();
            sbf.append(url).append(mBuilder.build().getQuery());
            return sbf.toString();
        } catch (Exception e) {
            // Any failure returns the URL unchanged.
            e.printStackTrace();
        }
        return url;
    }

    private static String urlEncode(String value) {
        try {
            // The Java platform always supports UTF-8, so the '#'-stripping fallback below runs
            // only if encode throws UnsupportedEncodingException. Spaces are encoded as '+'.
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value.replace("#", "");
    }

}
