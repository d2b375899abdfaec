package com.wk.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.wk.sdk.core.SdkManager;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * html5 包下载，解压，更新
 */
public class Html5PackageManager {

    /**
     * These static paths and versions are shared by every method and stay empty until init fills
     * them, so the private helpers must only run after init.
     */
    public static String filesDir = "";
    public static String downloadDir = "";
    public static String zipPath = "";
    public static String packageDir = "";
    public static String indexPath = "";
    public static String versionFilePath = "";
    public static String localVersion = "";
    public static String remoteUrl = "";
    public static String remoteVersion = "";


    /**
     * Builds the path from the context rather than from packageDir, so the URL does not depend on
     * init having run; it points at html5package/index.html under the files directory.
     */
    private static String getIndexPageUrl(Context context) {
        String packagePath = context.getFilesDir().getAbsolutePath() + File.separator + "html5package";
        return "file://" + packagePath + File.separator + "index.html";
    }

    private static void ensureUpToDate() {
        // A missing folder, version file or index page counts as a broken install that needs a
        // full download.
        boolean isNeedUpdate = !AppUtils.fileExists(packageDir) || !AppUtils.fileExists(versionFilePath) || !AppUtils.fileExists(indexPath);
        // Only checked when the install is complete; the code treats a compareVersion result of -1
        // as the local package being older than the remote one.
        boolean isHasNewVersion = !isNeedUpdate
                && AppUtils.fileExists(versionFilePath) && AppUtils.compareVersion(localVersion, remoteVersion) == -1;

        // 对比网络版本,是否有更新
        if (isNeedUpdate || isHasNewVersion) {
            downloadPackage();
        }
    }

    /**
     * 读取本地HTML5版本包版本
     */
    public static String readLocalVersion(Context context) {
        // Also sets filesDir, packageDir and versionFilePath, so it can find version.txt even when
        // called on its own.
        try {
            filesDir = context.getFilesDir().getAbsolutePath();
            packageDir = filesDir + File.separator + "html5package" + File.separator;
            versionFilePath = packageDir + "version.txt";
            // 读取本地版本文件
            String localVersion = AppUtils.readFile(versionFilePath);
            // An empty version file and any read failure both fall back to "0".
            if (!TextUtils.isEmpty(localVersion)) return localVersion;
            return "0";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }


    /**
     * 下载HTML5包
     */
    private static void downloadPackage() {
        // html5渠道包地址为空
        if (!AppUtils.isNotEmpty(remoteUrl)) return;

        /**
         *  先删除已存在的目录和压缩包
         */
        AppUtils.deleteFile(packageDir);
        // The download below writes dist.zip into downloadDir, and zipPath is that same file, so
        // the old archive is removed before it is replaced.
        AppUtils.deleteFile(zipPath);

        /**
         * 使用系统默认证书校验的https请求
         */
        OkHttpClient okHttpClient =  new OkHttpClient.Builder().build();

        OkHttpUtils.initClient(okHttpClient);

        // The request is asynchronous, so downloadPackage and init return before the file arrives;
        // the callbacks below finish the update later.
        OkHttpUtils.get()
                .url(remoteUrl)
                .build()
                .execute(new FileCallBack(downloadDir, "dist.zip") {
                    @Override
                    public void onResponse(File file, int id) {

                        try {
                            /**
                             * 下载成功,解压文件到指定目录
                             */
                            AppUtils.logInfo("Html5Package download unZip success");
                            // packageDir was deleted before the request, so the folder ends up
                            // holding only this zip's contents. The zip itself is not removed
                            // here, so unzipLocalPackage can unpack it again if the folder later
                            // disappears.
                            ZipUtils.extractZip(file.getAbsoluteFile(), packageDir);
                        } catch (IOException e) {
                            /**
                             * 解压失败,删除已存在的文件
                             */
                            AppUtils.logInfo("Html5Package download unZip error");
                            // Removing both the partial folder and the bad archive makes the next
                            // init see a missing package and download again instead of unzipping
                            // the same archive.
                            AppUtils.deleteFile(packageDir);
                            AppUtils.deleteFile(zipPath);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void inProgress(float progress, long total, int id) {
                        super.inProgress(progress, total, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        /**
                         * 下载失败,删除已存在的文件
                         */
                        AppUtils.logInfo("Html5Package download error");
                        // Same cleanup on a network error; because packageDir was already deleted
                        // before the request, there is no HTML5 package until a later init
                        // succeeds.
                        AppUtils.deleteFile(packageDir);
                        AppUtils.deleteFile(zipPath);
                        e.printStackTrace();
                    }
                });
    }

    public static String getLoginPageUrl(Context context) {
        // Appends a hash route to the index URL, giving …/html5package/index.html#/login/?.
        return getIndexPageUrl(context) + "#/login/?";
    }

    /**
     * 解压本地压缩包
     */
    private static void unzipLocalPackage() {
        boolean packageExist = AppUtils.fileExists(packageDir);
        boolean zipPackageExist = AppUtils.fileExists(zipPath);
        // Only unpacks when the folder is gone but a zip survives, which is how an earlier
        // download can be reused without going to the network.
        if (!packageExist && zipPackageExist) {
            // 删除已存在的目录
            AppUtils.deleteFile(packageDir);

            try {
                /**
                 * 解压文件到指定目录
                 */
                AppUtils.logInfo("Html5Package unZip success");
                ZipUtils.extractZipFromPath(zipPath, packageDir);
            } catch (IOException e) {
                /**
                 * 解压失败,删除已存在的文件
                 */
                AppUtils.logInfo("Html5Package unZip error");
                // Clearing both leaves the folder missing, so ensureUpToDate, which init runs
                // next, falls through to a download.
                AppUtils.deleteFile(packageDir);
                AppUtils.deleteFile(zipPath);
                e.printStackTrace();
            }

        }
    }


    public static String getQuitPageUrl(Context context) {
        // Same index URL as the login page, but with the #/quit/? route.
        return getIndexPageUrl(context) + "#/quit/?";
    }


    public static void init(Context context) {
        filesDir = context.getFilesDir().getAbsolutePath();
        downloadDir = filesDir;
        zipPath = downloadDir + File.separator + "dist.zip";

        packageDir = filesDir + File.separator + "html5package" + File.separator;

        indexPath = packageDir + "index.html";
        versionFilePath = packageDir + "version.txt";

        // 读取本地HTML5版本包版本
        localVersion = readLocalVersion(context);

        // Remote URL and version come from SdkManager's config; an empty URL makes downloadPackage
        // return at once, leaving whatever is on disk as it is.
        remoteUrl = SdkManager.CoreConfig.getHtml5DownloadUrl();
        // Unpacking must come before the freshness check: ensureUpToDate treats a missing folder
        // as needing a download, and downloadPackage deletes dist.zip first, so reversing the two
        // calls would throw away a usable local zip.
        remoteVersion = SdkManager.CoreConfig.getHtml5UpdateVersion();

        // 注意顺序不能换
        // 解压本地压缩包
        unzipLocalPackage();

        // 确保HTML5版本更新到最新
        ensureUpToDate();
    }
}
