/*
 * Collects the static helpers the SDK uses around a Context or Activity: logging under one tag,
 * the JSON config shipped in assets, values kept by SdkConfigStore, device, network and build
 * facts, version comparison, package checks, downloads, APK install, opening a browser, runtime
 * permissions and small file tasks. Nothing is kept between calls. Most getters catch every
 * exception and return "" or false, so callers get a value even when a system service or a
 * permission is missing. checkPermissions and handlePermissionsResult work as a pair: the first
 * requests the missing permissions under one request code, and the host must pass the activity's
 * result to the second before the callback is called.
 */
package com.wk.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.wk.sdk.version.Version;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * SDK工具类
 * 日志、配置、设备信息、网络、文件和权限等静态方法
 */
public class AppUtils {

    /**
     * Tag shared by log and logInfo.
     */
    private static final String TAG = "WkSdk";
    // assets中的SDK配置文件
    private static final String CONFIG_FILE = "wk_sdk_config.json";
    /**
     * checkPermissions requests under this code, and handlePermissionsResult ignores results
     * carrying any other code.
     */
    private static final int PERMISSION_REQUEST_CODE = 1001;
    /**
     * The permissions checkPermissions requires; only those not yet granted are requested.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static final Pattern URL_PATTERN = Pattern.compile("^https?://[A-Za-z0-9.-]+(:\\d+)?([/?#].*)?$");

    /**
     * 权限申请结果回调
     */
    public interface PermissionCallback {
        void onSuccess();

        void onFailure();
    }

    public static void log(String msg) {
        // String.valueOf logs a null message as the text null.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logInfo(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    /**
     * 应用是否为可调试包（媒体追踪SDK的调试开关）
     */
    public static boolean isDebugMode(Context context) {
        try {
            // Reads the debuggable flag from the application info; any failure counts as not
            // debuggable.
            return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 当前调用是否来自Application的onCreate
     */
    public static boolean isCalledFromApplicationOnCreate() {
        // Walks the current call stack and returns true at the first onCreate frame whose class is
        // Application or a subclass; an onCreate in an activity or any other class does not count,
        // and frames whose class cannot be loaded are skipped.
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if ("onCreate".equals(element.getMethodName())) {
                try {
                    if (Application.class.isAssignableFrom(Class.forName(element.getClassName()))) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * 读取assets中的SDK配置，读取失败时返回空对象
     */
    public static JSONObject loadConfig(Context context) {
        try {
            InputStream in = context.getAssets().open(CONFIG_FILE);
            try {
                // Reads the whole asset as UTF-8 JSON; a missing file or bad JSON is caught below
                // and a literal null is replaced here, so every case yields an object callers can
                // query without a null check.
                JSONObject config = JSONObject.parseObject(new String(readAll(in), "UTF-8"));
                return config == null ? new JSONObject() : config;
            } finally {
                // Closed in finally, so the stream is released even when parsing fails.
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * 渠道ID，即SDK配置中的cid
     */
    public static String getChannel(Context context) {
        // Reads the asset again on every call; a config without cid gives "".
        String cid = loadConfig(context).getString("cid");
        return cid == null ? "" : cid;
    }

    public static String getAppId(Context context) {
        // These three read values held by SdkConfigStore for this context, not the assets config.
        return SdkConfigStore.getInstance(context).getAppId();
    }

    public static String getToken(Context context) {
        return SdkConfigStore.getInstance(context).getToken();
    }

    public static String getOaid(Context context) {
        return SdkConfigStore.getInstance(context).getDeviceOaid();
    }

    public static String getSdkVersion() {
        return Version.getVersion();
    }

    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // An unset versionName gives "" rather than null.
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAppName(Context context) {
        try {
            // The label resolved through the package manager, or "" on any failure.
            return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * 按点分隔的数字逐段比较版本号，空段或缺少的段按0计
     *
     * @return -1：version1较旧，0：相同，1：version1较新
     */
    public static int compareVersion(String version1, String version2) {
        // Null is treated as "", which splits into one empty part and so counts as 0; e.g. "1.2"
        // against "1.10" compares 2 with 10 and returns -1.
        String[] parts1 = (version1 == null ? "" : version1).split("\\.");
        String[] parts2 = (version2 == null ? "" : version2).split("\\.");
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            // Missing trailing parts count as 0, so "1.0.0" equals "1".
            long part1 = i < parts1.length ? parseVersionPart(parts1[i]) : 0;
            long part2 = i < parts2.length ? parseVersionPart(parts2[i]) : 0;
            if (part1 != part2) {
                return part1 < part2 ? -1 : 1;
            }
        }
        return 0;
    }

    private static long parseVersionPart(String part) {
        try {
            return Long.parseLong(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Shared by the three network checks; a missing service or a failure gives null, which each of
     * them treats as no network.
     */
    private static NetworkInfo getActiveNetwork(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Only a connected network counts; one that is still connecting does not.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // True only when the active network is connected and is of the WiFi type.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // The active network's type name, such as WIFI or MOBILE, or "" when there is no active
        // network.
        return info == null ? "" : nonNull(info.getTypeName());
    }

    public static String getCarrier(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Reads the operator name without the phone permission check used below; any failure
            // gives "".
            return nonNull(manager.getNetworkOperatorName());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getMacAddress(Context context) {
        try {
            // Gets the WiFi service from the application context; any failure, including missing
            // connection info, gives "".
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return nonNull(manager.getConnectionInfo().getMacAddress());
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isNotEmpty(String str) {
        return !TextUtils.isEmpty(str);
    }

    /**
     * http(s)地址是否有效
     */
    public static boolean isUrlValid(String url) {
        return !TextUtils.isEmpty(url) && URL_PATTERN.matcher(url).matches();
    }

    public static String getAndroidId(Context context) {
        try {
            return nonNull(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 有电话权限时返回TelephonyManager，否则返回null
     */
    private static TelephonyManager getTelephony(Context context) {
        // Returns null without READ_PHONE_STATE, so the phone getters below return "" instead of
        // calling a method the system would refuse.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @SuppressWarnings({"deprecation", "MissingPermission"})
    public static String getImei(Context context) {
        try {
            TelephonyManager manager = getTelephony(context);
            if (manager == null) return "";
            // Android O and later use getImei, older versions getDeviceId.
            return nonNull(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? manager.getImei() : manager.getDeviceId());
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressWarnings("MissingPermission")
    public static String getImsi(Context context) {
        try {
            TelephonyManager manager = getTelephony(context);
            return manager == null ? "" : nonNull(manager.getSubscriberId());
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressWarnings("MissingPermission")
    public static String getMeid(Context context) {
        try {
            TelephonyManager manager = getTelephony(context);
            // getMeid exists only from Android O, so older versions always give "".
            return manager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? "" : nonNull(manager.getMeid());
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressWarnings("MissingPermission")
    public static String getSimSerialNumber(Context context) {
        try {
            TelephonyManager manager = getTelephony(context);
            return manager == null ? "" : nonNull(manager.getSimSerialNumber());
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    public static String getSerialNumber() {
        // Build.SERIAL as "" when null.
        return nonNull(Build.SERIAL);
    }

    public static int getScreenWidth(Context context) {
        // Taken from the current display metrics, so width and height swap when the orientation
        // changes.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static String getDeviceBrand() {
        return nonNull(Build.BRAND);
    }

    public static String getDeviceName() {
        return nonNull(Build.MODEL);
    }

    /**
     * 在本设备上安装此应用的应用商店包名
     */
    @SuppressWarnings("deprecation")
    public static String getDevicePackageName(Context context) {
        try {
            // The installer can be null, as for an app not installed through a store, and is then
            // mapped to "".
            return nonNull(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 是否为模拟器，"true"或"false"
     */
    public static String isSimulator(Context context) {
        // Matches common emulator values in the build fingerprint, model and hardware; returns the
        // text "true" or "false", not a boolean.
        boolean simulator = Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
        return String.valueOf(simulator);
    }

    public static String getOsName() {
        return "android";
    }

    public static String getOsVersion() {
        return nonNull(Build.VERSION.RELEASE);
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, String className) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for every running service, and each one's component class is
            // compared with className; any exception, including a null className, gives false.
            for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (className.equals(info.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A package counts as installed when the package manager returns its info;
     * NameNotFoundException means it is absent.
     */
    private static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isWeChatInstalled(Context context) {
        return isAppInstalled(context, "com.tencent.mm");
    }

    public static boolean isAlipayInstalled(Context context) {
        return isAppInstalled(context, "com.eg.android.AlipayGphone");
    }

    public static boolean isQQInstalled(Context context) {
        return isAppInstalled(context, "com.tencent.mobileqq");
    }

    /**
     * 能打开QQ链接的其它应用（TIM、QQ轻聊版）
     */
    public static boolean isQQCompatibleAppInstalled(Context context) {
        // True if either of two alternative packages is installed; the second is checked only when
        // the first is absent.
        return isAppInstalled(context, "com.tencent.tim") || isAppInstalled(context, "com.tencent.qqlite");
    }

    /**
     * 用系统下载管理器下载文件到公共下载目录
     */
    public static void startDownload(Activity activity, String url) {
        try {
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // The notification stays after completion, and the file lands in the public Downloads
            // directory named after the URL's last path segment; any exception is printed and
            // nothing is queued.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过WkFileProvider安装APK
     */
    public static void installApk(Activity activity, String path) {
        try {
            File file = new File(path);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 用浏览器打开地址
     */
    public static void openUrl(Activity activity, String url) {
        try {
            // No check is made for an app that can open the URL; if none exists, the exception is
            // caught and printed.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查SDK所需的危险权限，全部已授予时直接回调成功，否则申请缺少的权限
     */
    public static void checkPermissions(Activity activity, PermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // With everything granted, success is reported at once; otherwise only the missing
        // permissions are requested, nothing is called here, and the answer comes later through
        // handlePermissionsResult.
        if (missing.isEmpty()) {
            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * 处理权限申请结果，全部授予时回调成功，否则回调失败
     */
    public static void handlePermissionsResult(Activity activity, int requestCode, String[] permissions,
                                               int[] grantResults, PermissionCallback callback) {
        // Results for another request code, or arriving without a callback, are ignored.
        if (requestCode != PERMISSION_REQUEST_CODE || callback == null) {
            return;
        }
        // A single denial means failure; an empty grantResults array reports success.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                callback.onFailure();
                return;
            }
        }
        callback.onSuccess();
    }

    public static boolean fileExists(String path) {
        // An empty or null path counts as missing without touching the file system.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * 读取文本文件，去掉首尾空白；文件不存在时返回""
     */
    public static String readFile(String path) {
        // A missing file or empty path gives ""; read errors are printed and also give "".
        if (!fileExists(path)) {
            return "";
        }
        try {
            InputStream in = new FileInputStream(path);
            try {
                return new String(readAll(in), "UTF-8").trim();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 删除文件，或删除目录及其中的全部内容
     */
    public static void deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // Children are removed before their directory, since a directory must be empty before it
        // can be deleted.
        deleteRecursively(new File(path));
    }

    private static void deleteRecursively(File file) {
        // listFiles gives null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Copies the stream in 4 KB chunks until read returns -1; closing the stream is left to the
     * caller.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        return out.toByteArray();
    }

    /**
     * The platform getters here use this to return "" instead of null.
     */
    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
