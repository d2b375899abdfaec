package com.wk.sdk.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.wk.sdk.core.SdkManager;
import com.wk.sdk.entity.Result;
import com.wk.sdk.ui.LoginActivity;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class JsBridgeHandler {

    /**
     * Every failure in parsing or handling that reaches this catch is only printed, so a malformed
     * URL or a throwing handler is dropped with no reply to the page.
     */
    public static void handleJsBridgeUrl(Context context, WebView webView, String jsBridgeUrl) {
        try {
            Uri uri = Uri.parse(jsBridgeUrl);

            String scheme = uri.getScheme();
            String action = uri.getHost();
            String actionName = uri.getLastPathSegment();
            String param = uri.getQueryParameter("p");
            // A missing or empty p becomes "", so handlers always parse a string and never null.
            param = decodeParam(param);
            // c holds a dotted JavaScript path, such as app.onResult, that replies are delivered
            // to; it may be absent for actions that send no reply.
            String callback = uri.getQueryParameter("c");
            // A URL without a scheme gives a null here, and the resulting exception is caught
            // below, so such URLs are ignored.
            if (scheme.startsWith("jsbridge")) {
                dispatchAction(context, webView, action, actionName, param, callback);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    // 刷新页面
    private static void refreshWebView(WebView webView) {
        webView.reload();
    }

    // 获取SDK版本号
    private static void replySdkVersion(WebView webView, String callback) {
        // Replies with data {"version": …} on success; an empty version gets a failure reply with
        // no data.
        String version = AppUtils.getSdkVersion();
        if (!TextUtils.isEmpty(version)) {
            Map<String, Object> data = new HashMap<>();
            data.put("version", version);
            replySuccess(webView, callback, "成功", data);
        } else {
            replyFailure(webView, callback, "失败", null);
        }
    }

    // 退出SDK
    private static void quitSdk() {
        // Closes the SDK's activities before SdkManager.quit runs.
        closeSdkView();
        SdkManager.quit();
    }

    // 调用javascript
    private static void callJavascript(WebView webView, String callback, String param) {
        // The script walks the dotted name from window: for "a.b.cb" it resolves window.a, then
        // a.b, then a.b.cb, keeping the last parent as this, and calls the result only if it is a
        // function, so a wrong name fails silently. The name is JSON-quoted so it enters the
        // script as a string literal, while param is inserted as raw JSON text and becomes an
        // object literal argument.
        String script = "(function(n,d){if(typeof n!=='string')return;"
                + "var o=window,t=window,p=n.split('.');"
                + "for(var i=0;i<p.length&&o!=null;i++){t=o;o=o[p[i]];}"
                + "if(typeof o==='function'){o.call(t,d);}})("
                + JSONObject.toJSONString(callback) + "," + param + ")";
        // evaluateJavascript exists from API 19; older devices run the same script through a
        // javascript: URL. The returned value is not used in either path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                }
            });
        } else {
            webView.loadUrl("javascript:" + script);
        }
    }

    // 回调失败信息
    private static void replyFailure(WebView webView, String callback, String msg, Object data) {
        // code 0 marks failure and replySuccess uses 1, so the page distinguishes the two by code,
        // not by msg.
        Result result = new Result();
        result.setCode(0);
        result.setMsg(msg);
        result.setData(data);
        try {
            callJavascript(webView, callback, JSONObject.toJSONString(result));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 回调成功信息
    private static void replySuccess(WebView webView, String callback, String msg, Object data) {
        Result result = new Result();
        result.setCode(1);
        result.setMsg(msg);
        result.setData(data);
        try {
            callJavascript(webView, callback, JSONObject.toJSONString(result));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private static void closeSdkView() {
        SdkManager.closeLoginActivity();
        SdkManager.closeCustomActivity();
    }



    // 截屏
    private static void replyScreenShot(WebView webView, String callback) {
        // The preview is only attempted while the login activity is showing, because it is shown
        // over LoginActivity.instance; otherwise the page gets a failure reply.
        if (SdkManager.isLoginActivityShowing() && ScreenshotUtils.showScreenshotPreview(LoginActivity.instance)) {
            replySuccess(webView, callback, "截屏成功", null);
        } else {
            replyFailure(webView, callback, "截屏失败", null);
        }
    }

    // 设置悬浮窗是否显示
    private static void setFloatMenuEnabled(String param) {
        try {
            JSONObject object = JSONObject.parseObject(param);
            // Only the string "1" shows the float window; any other value, such as "0" or "true",
            // hides it, and a missing enable key leaves it unchanged.
            if (!object.isEmpty() && object.containsKey("enable")) {
                String enable = object.getString("enable");
                if ("1".equals(enable)) {
                    SdkManager.setFloatWindowVisible(true);
                } else {
                    SdkManager.setFloatWindowVisible(false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 设置SDK登录信息
    private static void setLoginInfo(WebView webView, String param, String callback) {
        try {
            JSONObject  json = JSONObject.parseObject(param);
            // A non-empty object is stored; an empty object or an unparsable-to-object value
            // clears the login info with null. No reply is sent to the page.
            if (json != null && !json.isEmpty()) {
                SdkManager.setLoginInfo(json);
            } else {
                SdkManager.setLoginInfo(null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 设置SDK支付回调信息
    private static void resultPayInfo(WebView webView, String param, String callback) {
        try {
            JSONObject  json = JSONObject.parseObject(param);
            // Same store-or-clear rule as setLoginInfo, applied to the payment result, again
            // without a reply.
            if (json != null && !json.isEmpty()) {
                SdkManager.setResultPayInfo(json);
            } else {
                SdkManager.setResultPayInfo(null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 设置SDK注册信息
    private static void setRegisterInfo(WebView webView, String param, String callback) {
        try {
            JSONObject  json = JSONObject.parseObject(param);
            // Same store-or-clear rule, applied to the registration info, without a reply.
            if (json != null && !json.isEmpty()) {
                SdkManager.setRegisterInfo(json);
            } else {
                SdkManager.setRegisterInfo(null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 设置SDK登录后的Token信息
    private static void setTokenInfo(WebView webView, String param, String callback) {
        try {
            JSONObject json = JSONObject.parseObject(param);
            String msg;
            // A non-empty object is treated as a login and an empty one as a logout; both paths
            // send a success reply, differing only in msg.
            if (json != null && !json.isEmpty()) {
                SdkManager.setTokenInfo(json);
                msg = "登录成功";
            } else {
                SdkManager.setTokenInfo(null);
                msg = "退出成功";
            }
            replySuccess(webView, callback, msg, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 设置文本到剪切板
    private static void setClipboard(Context context,WebView webView, String param, String callback) {
        try {
            JSONObject object = JSONObject.parseObject(param);
            // The whole body sits in a catch of Exception, so a missing text key sends no reply,
            // and errors such as an unavailable clipboard are only printed.
            if (!object.isEmpty() && object.containsKey("text")) {
                String text = object.getString("text");
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setText(text);
                // Reading hasText right after setText confirms the write; the success reply echoes
                // the text back as data {"text": …}.
                if (clipboardManager.hasText()) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("text", text);
                    replySuccess(webView, callback, "成功", data);
                } else {
                    replyFailure(webView, callback, "失败", null);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取剪切板中的文本
    private static void getClipboardText(Context context, WebView webView, String callback) {
        // Unlike setClipboard there is no local catch, so an exception here rises to
        // handleJsBridgeUrl and no reply is sent.
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager.hasText()) {
            String text = clipboardManager.getText().toString();
            Map<String, Object> data = new HashMap<>();
            data.put("text", text);
            replySuccess(webView, callback, "成功", data);
        } else {
            replyFailure(webView, callback, "失败", null);
        }
    }


    // 解码参数
    private static String decodeParam(String param) {
        // Uri.getQueryParameter has already decoded p once, so this is a second decoding pass: a
        // page must encode p twice to pass a literal % or +, since URLDecoder turns + into a
        // space. Any decoding error yields "".
        if (TextUtils.isEmpty(param)) return "";
        try {
            return URLDecoder.decode(new String(param.getBytes(), "UTF-8"), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }


    private static void openCustomView(String param, String callback) {
        try {
            JSONObject object = JSONObject.parseObject(param);
            // Needs a url key; the page is opened through SdkManager.openWebPage and no reply is
            // sent.
            if (!object.isEmpty() && object.containsKey("url")) {
                String url = object.getString("url");
                SdkManager.openWebPage(url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void openLoginView() {

    }

    private static void showToast(String param) {
        try {
            JSONObject object = JSONObject.parseObject(param);
            // Needs a text key; nothing is shown when it is absent.
            if (!object.isEmpty() && object.containsKey("text")) {
                String text = object.getString("text");
                SdkManager.showToast(text);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void dispatchAction(Context context, WebView webView, String action, String actionName, String param, String callback) {
        // A null actionName makes this switch throw, which handleJsBridgeUrl catches; there is no
        // default branch, so unlisted names are silently ignored.
        switch (actionName) {
            case "openCustomView":
                openCustomView(param, callback);
                break;
            case "openLoginView":
                openLoginView();
                break;
            case "closeView":
                closeSdkView();
                break;
            case "refreshView":
                refreshWebView(webView);
                break;
            case "refreshTitle":
                break;
            case "quit":
                quitSdk();
                break;
            case "toast":
                showToast(param);
                break;
            case "wechatLogin":
                break;
            case "wechatPay":
                break;
            case "alipayPay":
                break;
            case "setScreenShot":
                replyScreenShot(webView, callback);
                break;
            case "setScreen":
                break;
            case "getScreen":
                break;
            case "getDeviceInfo":
                break;
            case "getNetworkInfo":
                break;
            case "getCpuInfo":
                break;
            case "getMemInfo":
                break;
            case "setClipboard":
                setClipboard(context, webView, param, callback);
                break;
            case "getClipboard":
                getClipboardText(context, webView, callback);
                break;
            case "getAppInfo":
                break;
            case "getSdkInfo":
                replySdkVersion(webView, callback);
                break;
            case "setFloatMenu":
                setFloatMenuEnabled(param);
                break;
            case "setTokenInfo":
                setTokenInfo(webView, param, callback);
                break;
            case "setLoginInfo":
                setLoginInfo(webView, param, callback);
                break;
            case "resultPayInfo":
                resultPayInfo(webView, param, callback);
                break;
            case "setRegisterInfo":
                setRegisterInfo(webView, param, callback);
                break;
        }
    }
}
