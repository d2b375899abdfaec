/*
 * Acts as the static entry point of an Android game SDK. It keeps every piece of shared state in
 * static fields: the context, the current activity, the result listeners, the initialized flag and
 * sessionStore. setApplicationOnCreate or init must run first to create sessionStore. initReport
 * then posts device details to the init URL, saves the returned URLs and sub-configs, and sets the
 * initialized flag. Most later calls check that flag and launch LoginActivity or CustomActivity
 * with an ACTION_TYPE extra. The page results come back through setTokenInfo, setResultPayInfo and
 * similar methods, which forward them to the stored listeners and to MediaTrack events.
 */
package com.wk.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.wk.sdk.entity.WkPayRequest;
import com.wk.sdk.entity.WkReportDataRequest;
import com.wk.sdk.listener.WkListener;
import com.wk.sdk.service.FloatWindowService;
import com.wk.sdk.ui.CustomActivity;
import com.wk.sdk.ui.InitActivity;
import com.wk.sdk.ui.LoginActivity;
import com.wk.sdk.utils.AppResources;
import com.wk.sdk.utils.AppUtils;
import com.wk.sdk.utils.Html5PackageManager;
import com.wk.sdk.utils.SdkConfigStore;
import com.wk.sdk.utils.UrlBuilder;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * SDK统一管理类
 *
 * @desc SDK核心管理类，负责SDK的初始化、生命周期管理和核心功能调用。
 *       提供登录、支付、数据上报等核心功能的统一入口。
 */

public class SdkManager {

    /**
     * Becomes true only in the success branch of initReport and is never set back to false here,
     * so one successful init unlocks the guarded calls for the life of the process.
     */
    private static boolean initialized;    // SDK初始化状态：true-已初始化，false-未初始化
    /**
     * Read by the login page through isLoginCloseBtnEnabled; it keeps the default true unless
     * init's config supplies a Boolean under "loginCloseBtn".
     */
    private static boolean loginCloseBtnEnabled = true; // 登录界面关闭按钮是否可用
    /**
     * Defaults to true and is replaced only by a Boolean "screenHorizontal" value in init's
     * config.
     */
    private static boolean screenHorizontal = true; // 是否使用横屏模式

    /**
     * The four media fields are filled only by setApplicationOnCreate from the "mediaTrackConfig"
     * block, and only when its enable flag is 1.
     */
    private static String mediaPlatform = "";   // 媒体平台标识
    private static String mediaAppId = "";  // 媒体平台应用ID
    private static String mediaAppName = "";    // 媒体平台应用名称
    private static String mediaChannel = "";    // 媒体平台渠道标识

    /**
     * Replaced by startLogin, startExit and init, but filled by bindContext only while it is still
     * null; startCustomActivity launches its pages from whatever this holds.
     */
    private static Activity activity;   // 当前Activity引用
    /**
     * init, attachContext and bindContext set this only when it is empty, while
     * setApplicationOnCreate always overwrites it with the application context; toasts, network
     * checks and device parameters all read it.
     */
    private static Context context; // 应用上下文

    /**
     * Each listener below is kept until its setter or the matching operation replaces it; the
     * setters ignore null, so a listener cannot be cleared through them.
     */
    private static WkListener initListener; // SDK初始化监听器
    private static WkListener loginListener;    // 用户登录监听器
    private static WkListener logoutListener;   // 用户注销监听器
    private static WkListener payListener;  // 支付操作监听器
    private static WkListener quitListener; // 应用退出监听器
    private static WkListener reportListener;   // 数据上报监听器

    /**
     * Assigned by both init and setApplicationOnCreate; any method that touches it before either
     * has run fails with a NullPointerException.
     */
    public static SdkConfigStore sessionStore;  // SDK会话存储管理器

    /**
     * 数据上报回调接口
     */
    public interface ReportCallback {
        /**
         * In this class only initReport takes this callback; it receives the server's msg on
         * success, or a fixed message on network, URL or parse failure.
         */
        void onSuccess(String message);

        void onFailure(String error);
    }

    /**
     * 核心配置读取类
     * 以页面和工具类使用的名称读写sessionStore中保存的配置
     */
    public static class CoreConfig {

        /**
         * Every accessor in CoreConfig reads sessionStore directly, so each one needs init or
         * setApplicationOnCreate to have run first; the values are the ones initReport saved from
         * the server response.
         */
        public static String getFloatMenuUrl() {
            return sessionStore.getFloatMenuUrl();
        }

        public static String getNoticeUrl() {
            return sessionStore.getNoticeUrl();
        }

        /**
         * Returns the game hall URL that initReport saved from gameHallConfig.gameHallApkUrl.
         */
        public static String getChannelUrl() {
            return sessionStore.getGamehallUrl();
        }

        public static String getPayUrl() {
            return sessionStore.getPayUrl();
        }

        public static String getReportUrl() {
            return sessionStore.getReportDataUrl();
        }

        public static String getLogoutUrl() {
            return sessionStore.getLogoutUrl();
        }

        /**
         * Returns the loginUrl field that initReport stored from the data block.
         */
        public static String getLegacyLoginUrl() {
            return sessionStore.getLoginUrl();
        }

        /**
         * Returns the URL that initReport saved from the response's quitUrl field.
         */
        public static String getLegacyQuitUrl() {
            return sessionStore.getExitUrl();
        }

        /**
         * Returns the raw urlParam string that initReport saved, when the response contained one.
         */
        public static String getDeviceParams() {
            return sessionStore.getInitUrlParam();
        }

        public static String getAppId() {
            return sessionStore.getAppId();
        }

        public static String getToken() {
            return sessionStore.getToken();
        }

        /**
         * Validity is decided entirely by sessionStore; no request is made.
         */
        public static boolean isLoggedIn() {
            return sessionStore.isTokenValid();
        }

        public static int getNoticeMode() {
            return sessionStore.getNoticeStatus();
        }

        public static int getUpdateMode() {
            return sessionStore.getUpdateStatus();
        }

        public static String getUpdateVersion() {
            return sessionStore.getUpdateVersion();
        }

        public static int getUpdateForce() {
            return sessionStore.getUpdateForce();
        }

        public static String getUpdateRemark() {
            return sessionStore.getUpdateRemark();
        }

        public static String getUpdateUrl() {
            return sessionStore.getUpdateDownloadUrl();
        }

        public static String getHtml5DownloadUrl() {
            return sessionStore.getHtml5DownloadUrl();
        }

        public static String getHtml5UpdateVersion() {
            return sessionStore.getHtml5UpdateVersion();
        }

        /**
         * Stores the given OAID in sessionStore through setDeviceOaid.
         */
        public static void setOaid(String oaid) {
            sessionStore.setDeviceOaid(oaid);
        }
    }

    /**
     * 执行用户登录操作
     * 会显示登录界面，用户可以进行账号登录
     *
     * @param activity 当前Activity上下文
     */
    public static void startLogin(Activity activity) {
        // Before initialization the failure goes to the stored login listener if there is one;
        // otherwise the call returns with no feedback.
        if (!isInitialized()) {
            if (loginListener != null) {
                loginListener.internalFailed("请先完成初始化，再进行操作！");
            }
            return;
        }
        // Saves the caller's activity so that later CustomActivity launches start from it.
        SdkManager.activity = activity;
        Intent intent = new Intent(activity, LoginActivity.class);
        // LoginActivity is also used by startExit; the ACTION_TYPE extra is what picks the login
        // flow rather than the exit flow.
        intent.putExtra("ACTION_TYPE", "ACTION_EXTRA_LOGIN");
        activity.startActivity(intent);
    }

    /**
     * 执行SDK初始化操作
     * 必须在使用其他功能前调用此方法
     *
     * @param activity   当前Activity上下文
     * @param sdkConfig SDK配置参数，包含appid等信息
     */
    public static void init(Activity activity, Map<String, Object> sdkConfig) {
        // Only prepares state and opens InitActivity; initialized is not set here, it waits for a
        // successful initReport.
        AppUtils.log("init start");

        // A null activity returns before any static state is touched.
        if (null == activity) {
            AppUtils.log("悟空SDK初始化失败，activity不能为null");
            return;
        }

        SdkManager.activity = activity;
        // An application context that setApplicationOnCreate stored earlier is kept; the activity
        // is used only when nothing was set.
        if (null == context) {
            context = activity;
        }
        // The store is bound to the application context so it does not hold on to the activity.
        sessionStore = SdkConfigStore.getInstance(context.getApplicationContext());

        // 初始化应用资源
        AppResources.init(context.getApplicationContext());

        // With a null config no InitActivity starts, so the SDK stays uninitialized and guarded
        // calls keep failing.
        if (null != sdkConfig) {
            if (sdkConfig.get("appid") != null) {
                // Any non-null value is accepted and stored through toString, so a number 1001 is
                // saved as "1001".
                String appId = sdkConfig.get("appid").toString();
                sessionStore.setAppId(appId);
            }

            if (sdkConfig.get("loginCloseBtn") != null) {
                // The cast needs a Boolean value; a string such as "false" would throw
                // ClassCastException. A missing key keeps the default true.
                loginCloseBtnEnabled = (boolean) sdkConfig.get("loginCloseBtn");
            }

            if (sdkConfig.get("screenHorizontal") != null) {
                screenHorizontal = (boolean) sdkConfig.get("screenHorizontal");
            }

            // Launches from the activity just saved above.
            Intent intent = new Intent(SdkManager.activity, InitActivity.class);
            SdkManager.activity.startActivity(intent);
        } else {
            AppUtils.log("悟空SDK初始化失败，请先完成初始化，再进行操作");
        }

    }

    /**
     * 设置应用上下文
     * 仅在尚未设置上下文时生效
     *
     * @param appContext 应用上下文
     */
    public static void attachContext(Context appContext) {
        // First value wins; a later call does nothing once any context is set.
        if (null == context) {
            context = appContext;
        }
    }


    /**
     * 设置登录成功信息
     * 用于处理登录成功后的数据
     *
     * @param result 登录返回的数据JSON对象
     */
    public static void setLoginInfo(JSONObject result) {
        AppUtils.log("setLoginInfo");
        // Only requires a non-empty code; the value itself is not compared, so code "0" still
        // records a login event.
        if (result == null || !result.containsKey("code") || TextUtils.isEmpty(result.getString("code")))
            return;

        // 记录登录事件
        try {
            // Tracking errors are printed and swallowed so the login flow is not interrupted.
            MediaTrack.login();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化SDK配置信息
     * 从服务器获取SDK的各项配置参数
     *
     * @param callback 初始化回调接口
     */
    public static void initReport(final ReportCallback callback) {
        // Needs context and sessionStore to be set, since both the network check and the token
        // cleanup below use them.
        AppUtils.log("initReport start");
        // 检查网络连接状态
        if (!AppUtils.isNetworkAvailable(context)) {
            if (callback != null) {
                callback.onFailure("网络连接失败，请稍后重试！");
            }
            return;
        }

        // 清除过期的Token
        sessionStore.clearTokenIfExpired();

        String initUrl = UrlBuilder.getInitUrl();
        // An invalid init URL is reported with the same network message as having no connection.
        if (!AppUtils.isUrlValid(initUrl)) {
            if (callback != null) {
                callback.onFailure("网络连接失败，请稍后重试！");
            }
            return;
        }

        try {
            // The activation event is sent before the request, so it is recorded whatever the
            // server answers.
            MediaTrack.activate();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 配置HTTP客户端
        final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .build();

        // initClient replaces the library's shared client; reportData and logout do the same
        // before each request, each with a default-built client.
        OkHttpUtils.initClient(okHttpClient);
        OkHttpUtils
                .post()
                .url(initUrl)
                .addHeader("UserAgent", getUserAgent())
                // 添加请求参数
                .addParams("appid", AppUtils.getAppId(context))
                .addParams("cid", AppUtils.getChannel(context))
                .addParams("token", AppUtils.getToken(context))
                .addParams("sdk_version", AppUtils.getSdkVersion())
                .addParams("app_version", AppUtils.getAppVersion(context))
                .addParams("app_package_name", AppUtils.getPackageName(context))
                .addParams("device_android_id", AppUtils.getAndroidId(context))
                .addParams("device_android_oaid", AppUtils.getOaid(context))
                .addParams("device_android_imei", AppUtils.getImei(context))
                .addParams("device_android_imsi", AppUtils.getImsi(context))
                .addParams("device_android_meid", AppUtils.getMeid(context))
                .addParams("device_serial_number", AppUtils.getSerialNumber())
                .addParams("device_sim_serial_number", AppUtils.getSimSerialNumber(context))
                .addParams("device_mac", AppUtils.getMacAddress(context))
                .addParams("device_resolution", AppUtils.getScreenWidth(context) + "x" + AppUtils.getScreenHeight(context))
                .addParams("device_carrier", AppUtils.getCarrier(context))
                .addParams("device_network", AppUtils.getNetworkType(context))
                .addParams("device_brand", AppUtils.getDeviceBrand())
                .addParams("device_name", AppUtils.getDeviceName())
                .addParams("device_package_name", AppUtils.getDevicePackageName(context))
                .addParams("device_simulator", AppUtils.isSimulator(context))
                .addParams("os_name", AppUtils.getOsName())
                .addParams("os_version", AppUtils.getOsVersion())
                .build()
                .execute(new StringCallback() {
                    // The body is expected to be a JSON object with an integer code, a msg string
                    // and an optional data object.
                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            JSONObject jsonObject = JSONObject.parseObject(response);
                            // getIntValue returns 0 for a missing code, so a response without code
                            // goes to the failure branch; only code 1 counts as success.
                            if (!jsonObject.isEmpty() && jsonObject.getIntValue("code") == 1) {
                                AppUtils.log("initReport success");

                                // A success without a data block still initializes the SDK,
                                // leaving any URLs stored earlier untouched.
                                if (jsonObject.containsKey("data")) {
                                    // 保存各类URL配置
                                    sessionStore.setLoginUrl(jsonObject.getJSONObject("data").getString("loginUrl"));
                                    sessionStore.setExitUrl(jsonObject.getJSONObject("data").getString("quitUrl"));
                                    sessionStore.setLogoutUrl(jsonObject.getJSONObject("data").getString("logoutUrl"));
                                    sessionStore.setPayUrl(jsonObject.getJSONObject("data").getString("payUrl"));
                                    sessionStore.setReportDataUrl(jsonObject.getJSONObject("data").getString("reportDataUrl"));

                                    // Each sub-config below is optional and is saved only when its
                                    // key is present, so the values from an earlier init remain
                                    // when a block is left out.
                                    if (jsonObject.getJSONObject("data").containsKey("floatMenuConfig")) {
                                        // 保存悬浮菜单配置
                                        sessionStore.setFloatMenuDisplayStatus(jsonObject.getJSONObject("data").getJSONObject("floatMenuConfig").getIntValue("displayStatus"));
                                        sessionStore.setFloatMenuUrl(jsonObject.getJSONObject("data").getJSONObject("floatMenuConfig").getString("menuUrl"));
                                    }

                                    if (jsonObject.getJSONObject("data").containsKey("gameHallConfig")) {
                                        // 保存游戏大厅配置
                                        sessionStore.setGamehallUrl(jsonObject.getJSONObject("data").getJSONObject("gameHallConfig").getString("gameHallApkUrl"));
                                        sessionStore.setGamehallVersion(jsonObject.getJSONObject("data").getJSONObject("gameHallConfig").getString("version"));
                                    }

                                    if (jsonObject.getJSONObject("data").containsKey("updateConfig")) {
                                        // 保存SDK更新配置
                                        sessionStore.setUpdateVersion(jsonObject.getJSONObject("data").getJSONObject("updateConfig").getString("version"));
                                        sessionStore.setUpdateForce(jsonObject.getJSONObject("data").getJSONObject("updateConfig").getIntValue("force"));
                                        sessionStore.setUpdateRemark(jsonObject.getJSONObject("data").getJSONObject("updateConfig").getString("remark"));
                                        sessionStore.setUpdateDownloadUrl(jsonObject.getJSONObject("data").getJSONObject("updateConfig").getString("downloadUrl"));
                                        // Saved for CoreConfig.getUpdateMode; the force and remark
                                        // values above are kept alongside it.
                                        sessionStore.setUpdateStatus(jsonObject.getJSONObject("data").getJSONObject("updateConfig").getIntValue("status"));
                                    }

                                    if (jsonObject.getJSONObject("data").containsKey("html5Config")) {
                                        // 保存H5包配置
                                        sessionStore.setHtml5DownloadUrl(jsonObject.getJSONObject("data").getJSONObject("html5Config").getString("downloadUrl"));
                                        sessionStore.setHtml5UpdateVersion(jsonObject.getJSONObject("data").getJSONObject("html5Config").getString("version"));
                                    }

                                    if (jsonObject.getJSONObject("data").containsKey("noticeConfig")) {
                                        // 保存公告配置
                                        sessionStore.setNoticeUrl(jsonObject.getJSONObject("data").getJSONObject("noticeConfig").getString("noticeUrl"));
                                        sessionStore.setNoticeStatus(jsonObject.getJSONObject("data").getJSONObject("noticeConfig").getIntValue("displayStatus"));
                                    }

                                    if (jsonObject.getJSONObject("data").containsKey("urlParam")) {
                                        // 保存URL参数配置
                                        sessionStore.setInitUrlParam(jsonObject.getJSONObject("data").getString("urlParam"));
                                    }
                                }

                                // 初始化Html5PackageManager
                                Html5PackageManager.init(context);

                                // Set only after all the config is stored, so listeners reacting
                                // to success already see the new URLs.
                                initialized = true;
                                // Both the caller's callback and the stored initListener are
                                // notified, so one client may receive two success events.
                                if (callback != null) {
                                    callback.onSuccess(jsonObject.getString("msg"));
                                }

                                if (initListener != null) {
                                    initListener.internalSuccess(jsonObject.getString("msg"));
                                }

                            } else {
                                AppUtils.log("initReport error");

                                // The toast shows code and message joined by a colon, for example
                                // "0:msg".
                                showToast(jsonObject.getString("code") + ":" +jsonObject.getString("msg"));
                                if (callback != null) {
                                    callback.onFailure(jsonObject.getString("msg"));
                                }

                                if (initListener != null) {
                                    initListener.internalFailed(jsonObject.getString("msg"));
                                }
                            }
                        } catch (JSONException e) {
                            AppUtils.log("initReport parse error");

                            if (callback != null) {
                                callback.onFailure("数据解析异常，请联系客服！");
                            }

                            if (initListener != null) {
                                initListener.internalFailed("数据解析异常，请联系客服！");
                            }
                            e.printStackTrace();
                        }
                    }

                    // A transport failure notifies both the callback and initListener with the
                    // network message.
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        AppUtils.log("initReport error");

                        if (callback != null) {
                            callback.onFailure("网络连接失败，请稍后重试！");
                        }

                        if (initListener != null) {
                            initListener.internalFailed("网络连接失败，请稍后重试！");
                        }
                        e.printStackTrace();
                    }

                });
    }

    /**
     * 执行支付操作
     *
     * @param orderInfo     支付订单信息
     * @param paymentListener 支付结果监听器
     */
    public static void pay(WkPayRequest orderInfo, WkListener paymentListener) {
        // A null listener makes the whole call a no-op, because every outcome is reported through
        // it.
        if (paymentListener == null) {
            return;
        }
        // Stored before the checks so that setResultPayInfo and cancelPay later report to this
        // listener.
        payListener = paymentListener;
        if (!isInitialized()) {
            payListener.internalFailed("请先完成初始化，再进行操作！");
            return;
        }
        // Fields are checked in a fixed order and only the first empty one is reported; uid "u1"
        // with an empty cpOrderId gives the developer order ID message.
        if (TextUtils.isEmpty(orderInfo.getUid())) {
            payListener.internalFailed("用户UID不能为空");
            return;
        }
        if (TextUtils.isEmpty(orderInfo.getCpOrderId())) {
            payListener.internalFailed("开发商订单ID不能为空");
            return;
        }
        if (TextUtils.isEmpty(orderInfo.getGoodsName())) {
            payListener.internalFailed("商品名称不能为空");
            return;
        }
        if (TextUtils.isEmpty(orderInfo.getMoney())) {
            payListener.internalFailed("充值金额不能为空");
            return;
        }
        if (TextUtils.isEmpty(orderInfo.getServerId())) {
            payListener.internalFailed("游戏区服ID不能为空");
            return;
        }

        // 显示支付页面
        String payUrl = UrlBuilder.buildPayUrl(orderInfo);
        // startCustomActivity checks initialization again, and the pay result returns through
        // setResultPayInfo.
        startCustomActivity(payUrl, "ACTION_EXTRA_PAY");
    }



    /**
     * 上报游戏数据
     * @param request 角色数据上报请求
     * @param listener 上报结果监听器
     */
    public static void reportData(WkReportDataRequest request, WkListener listener){// 保存回调接口
        // A null listener ignores the call, as in pay.
        if (listener == null) {
            return;
        }
        reportListener = listener;

        // 检查初始化状态
        if (!isInitialized()) {
            reportListener.internalFailed("请先完成初始化，再进行操作！");
            return;
        }

        // 参数校验
        if (TextUtils.isEmpty(request.getUid())) {
            reportListener.internalFailed("用户UID不能为空");
            return;
        }

        if (TextUtils.isEmpty(request.getRoleId())) {
            reportListener.internalFailed("游戏角色ID不能为空");
            return;
        }

        if (TextUtils.isEmpty(request.getRoleName())) {
            reportListener.internalFailed("游戏角色名称不能为空");
            return;
        }

        if (TextUtils.isEmpty(request.getRoleLevel())) {
            reportListener.internalFailed("游戏角色等级不能为空");
            return;
        }

        if (TextUtils.isEmpty(request.getServerId())) {
            reportListener.internalFailed("游戏区服ID不能为空");
            return;
        }


        // The URL is read before the network check, but it is not used until both checks pass.
        String reportUrl = UrlBuilder.getReportUrl();

        // In this method network and URL failures show only a toast; reportListener is not called
        // for them.
        if (!AppUtils.isNetworkAvailable(context)) {
            showToast("网络连接失败，请稍后重试！");
            return;
        }

        if (!AppUtils.isUrlValid(reportUrl)) {
            showToast("网络连接失败，请稍后重试！");
            return;
        }

        final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .build();

        OkHttpUtils.initClient(okHttpClient);
        // Only the five role fields are posted; the device parameters from initReport are not
        // repeated here.
        OkHttpUtils
                .post()
                .url(reportUrl)
                .addHeader("UserAgent", getUserAgent())
                .addParams("uid", request.getUid())
                .addParams("roleid", request.getRoleId())
                .addParams("rolename", request.getRoleName())
                .addParams("rolelevel", request.getRoleLevel())
                .addParams("serverid", request.getServerId())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            JSONObject jsonObject = JSONObject.parseObject(response);
                            // Same success rule as initReport: a non-empty object with code 1.
                            if (!jsonObject.isEmpty() && jsonObject.getIntValue("code") == 1) {
                                AppUtils.log("reportData success");
                                if (reportListener != null) {
                                    reportListener.internalSuccess(jsonObject.getString("msg"));
                                }
                            } else {
                                AppUtils.log("reportData error");

                                reportListener.internalFailed(jsonObject.getString("msg"));
                            }
                        } catch (JSONException e) {
                            AppUtils.log("reportData parse error");

                            reportListener.internalFailed("数据解析异常，请联系客服");
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        AppUtils.log("reportData error");

                        reportListener.internalFailed("网络连接失败，请稍后重试！");
                        e.printStackTrace();
                    }

                });
    }


    /**
     * The parameter shadows the static loginListener, so checking login does not replace the
     * listener used by startLogin.
     */
    public static void checkLogin(WkListener loginListener) {
        if (loginListener == null) {
            return;
        }
        // 检查初始化状态
        if (!isInitialized()) {
            loginListener.internalFailed("请先完成初始化，再进行操作！");
            return;
        }

        // 验证Token的有效性
        if (sessionStore.isTokenValid()) {
            loginListener.internalSuccess("已经登录");
        } else {
            loginListener.internalFailed("没有登录");
        }
    }


    /**
     * 打开内置网页
     * @param url 网页地址
     */
    public static void openWebPage(String url) {
        // Uses the same CustomActivity as pay, with the web action type.
        startCustomActivity(url, "ACTION_EXTRA_WEB");

    }

    /**
     * 启动自定义Activity
     * @param url 要加载的地址
     * @param param 页面动作类型
     */
    private static void startCustomActivity(String url, String param) {
        // Failure here is shown only as a toast, since this helper has no listener to report to.
        if (!isInitialized()) {
            showToast("请先完成初始化，再进行操作！");
            return;
        }
        // When no activity has been captured by init, startLogin, startExit or bindContext, the
        // page silently does not open.
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), CustomActivity.class);
            // CustomActivity reads ACTION_TYPE to choose pay, web or notice mode, and reads
            // ACTION_EXTRA_URL for the page to load.
            intent.putExtra("ACTION_TYPE", param);
            intent.putExtra("ACTION_EXTRA_URL", url);
            getActivity().startActivity(intent);
        }
    }

    /**
     * 启动退出游戏
     *
     * @param activity 当前Activity上下文
     */
    public static void startExit(Activity activity) {
        // Mirrors startLogin, but reports through quitListener and opens the exit flow.
        if (!isInitialized()) {
            if (quitListener != null) {
                quitListener.internalFailed("请先完成初始化，再进行操作！");
            }
            return;
        }
        SdkManager.activity = activity;
        // Opens the same LoginActivity as startLogin; the exit action extra selects the other
        // flow.
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("ACTION_TYPE", "ACTION_EXTRA_EXIT");
        activity.startActivity(intent);
    }

    /**
     * 绑定应用上下文
     * 设置当前Activity上下文
     *
     * @param appContext 应用上下文
     */
    public static void bindContext(Context appContext) {
        // Fills the context and the activity only where they are still empty, and takes the
        // activity only when the given context is an Activity.
        if (null == context) {
            context = appContext;
        }
        if (activity == null && appContext != null && appContext instanceof Activity) {
            activity = (Activity) appContext;
        }
    }


    /**
     * 设置注册成功信息
     * 用于处理注册成功后的回调
     *
     * @param result 注册返回的数据JSON对象
     */
    public static void setRegisterInfo(JSONObject result) {
        AppUtils.log("setRegisterInfo");
        // Missing or empty code ends the call silently; no listener exists for registration
        // results.
        if (result == null
                || !result.containsKey("code") || TextUtils.isEmpty(result.getString("code"))) {
            return;
        }
        // 记录注册统计事件
        try {
            // Without a data block, or with an empty accountType, no registration event is
            // recorded.
            if (!result.containsKey("data")) {
                return;
            }
            String accountType = result.getJSONObject("data").getString("accountType");
            if (TextUtils.isEmpty(accountType)) {
                return;
            }

            try {
                // The account type string is passed to MediaTrack as it is; tracking errors are
                // swallowed.
                MediaTrack.register(accountType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取用户Token
     * 返回当前有效的Token信息
     *
     * @param tokenListener Token结果监听器
     */
    public static void getTokenInfo(WkListener tokenListener) {
        // A null listener is ignored, since the result can only be delivered through it.
        if (tokenListener == null) {
            return;
        }
        if (!isInitialized()) {
            tokenListener.internalFailed("请先完成初始化，再进行操作！");
        } else {
            // 清除过期Token
            sessionStore.clearTokenIfExpired();
            String token = sessionStore.getToken();
            long expires = sessionStore.getTokenExpires();
            if (TextUtils.isEmpty(token)) {
                tokenListener.internalFailed("请先登录");
            } else {
                Map<String, String> tokenInfo = new HashMap<>();
                tokenInfo.put("token", token);
                // The expiry is sent as the decimal string of the stored long, for example 3600
                // becomes "3600"; its unit is whatever setTokenInfo received.
                tokenInfo.put("expires", String.valueOf(expires));
                tokenListener.internalSuccess(tokenInfo);
            }
        }
    }

    /**
     * 显示Toast消息
     * 向用户展示提示信息
     *
     * @param message 要显示的消息内容
     */
    public static void showToast(String message) {
        // Exceptions from Toast, such as calling it on a thread without a Looper, are printed
        // instead of thrown.
        try {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置悬浮窗口可见性
     * 控制悬浮窗口的显示和隐藏
     *
     * @param isVisible true-显示悬浮窗，false-隐藏悬浮窗
     */
    public static void setFloatWindowVisible(boolean isVisible) {
        // Delegates straight to FloatWindowService with no initialization check.
        if (isVisible) {
            FloatWindowService.showFloatWindow();
        } else {
            FloatWindowService.hideFloatWindow();
        }
    }

    /**
     * 应用启动初始化
     * 在Application的onCreate方法中调用
     *
     * @param context 应用上下文
     */

    public static void setApplicationOnCreate(Context context) {
        // Meant for Application.onCreate; it sets up the store and media tracking so they are
        // ready before any activity calls init.
        AppUtils.log("setApplicationOnCreate");
        // A null context is the only input that stops setup here.
        if (context == null) {
            AppUtils.log("悟空SDK Application配置失败，context不能为null");
            return;
        } else if (!AppUtils.isCalledFromApplicationOnCreate()) {
            AppUtils.log("悟空SDK Application配置失败，setApplicationOnCreate方法必须在'android.app.Application'类中onCreate方法中调用");
        } else {
            AppUtils.log("悟空SDK Application配置成功");
        }
        // Unlike init and attachContext, this overwrites any context set before.
        SdkManager.context = context;

        // 如果传入的不是Application上下文，尝试获取Application上下文
        if (!(context instanceof Application)) {
            SdkManager.context = context.getApplicationContext();
        }

        // 初始化SDK会话存储
        sessionStore = SdkConfigStore.getInstance(SdkManager.context.getApplicationContext());
        // 初始化应用资源
        AppResources.init(SdkManager.context.getApplicationContext());

        // Starts from an empty object so that a throwing loadConfig leaves it empty and tracking
        // setup is skipped.
        JSONObject applicationConfig = new JSONObject();
        try {
            applicationConfig = AppUtils.loadConfig(SdkManager.context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!applicationConfig.isEmpty()) {
            try {
                if (applicationConfig.containsKey("mediaTrackConfig")) {
                    // Tracking is configured only when enable equals 1; a missing enable reads as
                    // 0 and disables it.
                    if (applicationConfig.getJSONObject("mediaTrackConfig").getIntValue("enable") == 1) {
                        mediaPlatform = applicationConfig.getJSONObject("mediaTrackConfig").getString("platform");
                        mediaAppId = applicationConfig.getJSONObject("mediaTrackConfig").getString("appid");
                        mediaAppName = applicationConfig.getJSONObject("mediaTrackConfig").getString("appname");
                        mediaChannel = applicationConfig.getJSONObject("mediaTrackConfig").getString("channel");
                        // Platform, appid and channel must all be non-empty; appname may be empty
                        // and is passed on as it is.
                        if (!TextUtils.isEmpty(mediaPlatform) && !TextUtils.isEmpty(mediaAppId) && !TextUtils.isEmpty(mediaChannel)) {
                            try {
                                AppUtils.log("MediaTrack:" + mediaPlatform + "_" + mediaAppId + "_" + mediaAppName + "_" + mediaChannel);

                                MediaTrack.init(SdkManager.context, mediaPlatform, mediaAppId, mediaAppName, mediaChannel);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * 设置支付结果信息
     * 处理支付完成后的回调结果
     *
     * @param result 支付结果数据JSON对象
     */
    public static void setResultPayInfo(JSONObject result) {
        AppUtils.log("setResultPayInfo");
        // A result with no usable code is reported to payListener as a parse failure.
        if (result == null
                || !result.containsKey("code") || TextUtils.isEmpty(result.getString("code"))) {
            if (payListener != null) {
                payListener.internalFailed("数据解析异常，请联系客服");
            }
            return;
        }
        // On code 1 the listener hears of success before the tracking below, so tracking problems
        // cannot change what the game is told.
        if (result.getIntValue("code") == 1) {
            // 支付成功
            if (payListener != null) {
                payListener.internalSuccess(result.getString("msg"));
            }

            // 记录支付统计事件
            try {
                if (!result.containsKey("data")) {
                    return;
                }
                String amountStr = result.getJSONObject("data").getString("orderamount");
                if (TextUtils.isEmpty(amountStr)) {
                    return;
                }

                // 解析支付金额，过滤小数点
                Integer payAmount = 0;
                try {
                    int lastDotIndex = amountStr.lastIndexOf(".");
                    if (lastDotIndex != -1) {
                        payAmount = Integer.valueOf(amountStr.substring(0, lastDotIndex));
                    } else {
                        payAmount = Integer.valueOf(amountStr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Zero, negative or unparsable amounts are not tracked; "0.99" parses to 0 and is
                // skipped, and "abc" fails and stays 0.
                if (payAmount <= 0) {
                    return;
                }

                try {
                    MediaTrack.pay(payAmount);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        } else {
            // Any code other than 1 passes the server's msg to payListener as a failure.
            if (payListener != null) {
                payListener.internalFailed(result.getString("msg"));
            }
        }
    }

    /**
     * 设置初始化监听器
     * 用于监听SDK初始化结果
     *
     * @param listener 初始化结果监听器
     */
    public static void setInitListener(WkListener listener) {
        // Ignoring null keeps any listener registered before.
        if (listener == null) {
            return;
        }
        initListener = listener;
    }


    /**
     * 设置Token信息
     * 处理登录成功回调中的Token数据
     *
     * @param tokenData Token数据JSON对象
     */
    public static void setTokenInfo(JSONObject tokenData) {
        // Data without a non-empty token counts as a logout: the stored token is cleared and
        // logoutListener gets a success.
        AppUtils.log("setTokenInfo");
        // 检查Token数据有效性
        if (tokenData == null
                || !tokenData.containsKey("token") || TextUtils.isEmpty(tokenData.getString("token"))) {
            // Token无效，清除本地Token并通知注销
            sessionStore.clearToken();
            if (logoutListener != null) {
                logoutListener.internalSuccess("注销成功");
            }
            return;
        }
        try {
            if (tokenData != null) {
                // 保存Token和过期时间
                sessionStore.setToken(tokenData.getString("token"));
                // expires must be a numeric string; a missing or non-numeric value throws, is
                // caught below, and is reported to loginListener as a parse failure.
                sessionStore.setTokenExpires(Long.valueOf(tokenData.getString("expires")));
                // The float window opens automatically after login only when initReport saved a
                // float menu displayStatus of 1.
                if (sessionStore.getFloatMenuDisplayStatus() == 1) {
                    // 自动显示悬浮窗
                    FloatWindowService.showFloatWindow();
                }

                // 通知登录成功
                if (loginListener != null) {
                    // The listener gets token and expires as the strings received, not the parsed
                    // long.
                    Map<String, String> loginResult = new HashMap<>();
                    loginResult.put("token", tokenData.getString("token"));
                    loginResult.put("expires", tokenData.getString("expires"));
                    loginListener.internalSuccess(loginResult);
                }

                AppUtils.log("setTokenInfo success");
            } else {
                AppUtils.log("setTokenInfo error");
                if (loginListener != null) {
                    loginListener.internalFailed("数据解析异常，请联系客服");
                }
            }

        } catch (Exception e) {
            AppUtils.log("setTokenInfo error");
            if (loginListener != null) {
                loginListener.internalFailed("数据解析异常，请联系客服");
            }
            e.printStackTrace();
        }
    }

    /**
     * 设置登录监听器
     * 用于监听用户登录结果
     *
     * @param listener 登录结果监听器
     */
    public static void setLoginListener(WkListener listener) {
        // Null is ignored, so passing null keeps the current login listener.
        if (listener == null) {
            return;
        }
        loginListener = listener;
    }



    /**
     * 关闭自定义Activity
     * 关闭通用的自定义Activity
     */
    public static void closeCustomActivity() {
        // Finishes the page through its static instance field; nothing happens when no instance is
        // set.
        if (CustomActivity.instance != null) {
            CustomActivity.instance.finish();
        }
    }

    /**
     * 设置注销监听器
     * 用于监听用户注销结果
     *
     * @param listener 注销结果监听器
     */
    public static void setLogoutListener(WkListener listener) {
        // Null is ignored, so passing null keeps the current logout listener.
        if (listener == null) {
            return;
        }
        logoutListener = listener;
    }

    /**
     * 关闭登录Activity
     * 关闭登录界面
     */
    public static void closeLoginActivity() {
        // Finishes the page through its static instance field; nothing happens when no instance is
        // set.
        if (LoginActivity.instance != null) {
            LoginActivity.instance.finish();
        }
    }

    /**
     * 设置退出监听器
     * 用于监听应用退出结果
     *
     * @param listener 退出结果监听器
     */
    public static void setQuitListener(WkListener listener) {
        // Null is ignored, so passing null keeps the current quit listener.
        if (listener == null) {
            return;
        }
        quitListener = listener;
    }

    /**
     * 获取当前Activity
     * 返回当前保存的Activity引用
     *
     * @return 当前Activity
     */
    public static Activity getActivity() {
        // May be null until init, startLogin, startExit or bindContext has supplied an activity.
        return activity;
    }

    /**
     * 获取应用上下文
     * 返回当前应用的Context对象
     *
     * @return 应用上下文对象
     */
    public static Context getContext() {
        return context;
    }

    /**
     * 获取SDK版本号
     * 返回当前SDK的版本字符串
     *
     * @return SDK版本号
     */
    public static String getSdkVersion() {
        return AppUtils.getSdkVersion();
    }

    /**
     * 获取UserAgent字符串
     * 构建包含SDK信息的UserAgent字符串
     *
     * @return UserAgent字符串
     */
    private static String getUserAgent() {
        // Produces a value with a leading space in the form " WkSdk/<sdk version> <package
        // name>/<app version>", sent on every request in this class.
        return " WkSdk/" + AppUtils.getSdkVersion() + " " + AppUtils.getPackageName(context) + "/" + AppUtils.getAppVersion(context);
    }

    /**
     * 检查SDK是否已初始化
     * 判断SDK的初始化状态
     *
     * @return true-已初始化，false-未初始化
     */
    private static boolean isInitialized() {
        return initialized;
    }

    /**
     * 检查登录界面是否显示关闭按钮
     * 返回登录界面关闭按钮的显示状态
     *
     * @return true-显示关闭按钮，false-隐藏关闭按钮
     */
    public static boolean isLoginCloseBtnEnabled() {
        // Comes from the "loginCloseBtn" value in init's config, default true.
        return loginCloseBtnEnabled;
    }

    /**
     * 检查是否使用横屏模式
     * 返回当前屏幕方向设置
     *
     * @return true-横屏模式，false-竖屏模式
     */
    public static boolean isScreenHorizontal() {
        // Comes from the "screenHorizontal" value in init's config, default true.
        return screenHorizontal;
    }

    /**
     * 执行用户注销操作
     * 清除用户登录状态和相关数据
     */
    public static void logout() {
        // Before initialization only logoutListener is told; without one the call fails silently.
        if (!isInitialized()) {
            // SDK未初始化，通知注销失败
            if (logoutListener != null) {
                logoutListener.internalFailed("请先完成初始化，再进行操作！");
            }
            return;
        }
        String logoutUrl = UrlBuilder.getLogoutUrl();
        // There is no separate network check here; an invalid URL shows a toast and logoutListener
        // is not called.
        if (!AppUtils.isUrlValid(logoutUrl)) {
            showToast("网络连接失败，请稍后重试！");
            return;
        }

        // 创建注销请求
        final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .build();

        OkHttpUtils.initClient(okHttpClient);
        // A GET with no parameters; the server identifies the session from its own URL and the
        // UserAgent header.
        OkHttpUtils.get()
                .url(logoutUrl)
                .addHeader("UserAgent", getUserAgent())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            JSONObject jsonObject = JSONObject.parseObject(response);
                            if (!jsonObject.isEmpty() && jsonObject.getIntValue("code") == 1) {

                                // 清除本地存储的用户数据
                                AppUtils.log("logout success");

                                // Local state is cleared only after the server confirms, so a
                                // failed logout keeps the user logged in.
                                sessionStore.clearToken();
                                FloatWindowService.hideFloatWindow();
                                if (logoutListener != null) {
                                    logoutListener.internalSuccess(jsonObject.getString("msg"));
                                }
                            } else {
                                // 注销失败
                                AppUtils.log("logout error");

                                // On a non-success code the token and float window are left as
                                // they are.
                                if (logoutListener != null) {
                                    logoutListener.internalFailed(jsonObject.getString("msg"));
                                }
                            }
                        } catch (JSONException e) {
                            AppUtils.log("logout parse error");
                            if (logoutListener != null) {
                                logoutListener.internalFailed("数据解析异常，请联系客服");
                            }
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        AppUtils.log("logout error");
                        if (logoutListener != null) {
                            logoutListener.internalFailed("网络连接失败，请稍后重试！");
                        }
                        e.printStackTrace();
                    }

                });
    }


    /**
     * 打开提供h5服务首页
     */
    public static void openWebHome() {
        // Opens the float menu URL saved by initReport in web mode.
        startCustomActivity(UrlBuilder.getFloatMenuUrl(), "ACTION_EXTRA_WEB");
    }


    /**
     * 打开公告
     */
    public static void openNotice() {
        // Opens the notice URL saved by initReport in notice mode.
        startCustomActivity(UrlBuilder.getNoticeUrl(), "ACTION_EXTRA_NOTICE");
    }

    /**
     * 取消Token获取
     * 通知Token获取操作被用户取消
     */
    public static void cancelLogin() {
        // Reports the cancel through the stored login listener, which stays registered afterwards.
        if (loginListener == null) {
            return;
        }
        loginListener.internalCancel("取消");
    }

    /**
     * 取消支付操作
     * 通知支付操作被用户取消
     */
    public static void cancelPay() {
        // Reaches the listener from the last pay call; nothing happens if pay was never called
        // with a listener.
        if (payListener == null) {
            return;
        }
        payListener.internalCancel("取消");
    }


    /**
     * 退出应用
     * 通知退出成功并记录退出事件
     */
    public static void quit() {
        // Has no initialization check; the quit listener and the tracking event both run in any
        // state.
        AppUtils.log("setQuit");

        // 通知退出成功
        if (quitListener != null) {
            quitListener.internalSuccess("退出成功");
        }

        // 记录退出统计事件
        try {
            // Runs after the listener, so a tracking failure does not block the quit notification.
            MediaTrack.quit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 检查登录界面是否正在显示
     * 判断登录Activity是否为当前显示的Activity
     *
     * @return true-登录界面正在显示，false-登录界面未显示
     */
    public static boolean isLoginActivityShowing() {
        // A page that is finishing counts as not showing, even while its instance field is still
        // set.
        return LoginActivity.instance != null && !LoginActivity.instance.isFinishing();
    }



}
