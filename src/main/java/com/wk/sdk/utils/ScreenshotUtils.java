/*
 * Captures the current activity's window as a bitmap and shows it in a non-cancelable preview
 * dialog. It then writes the bitmap as a PNG into the public DCIM/Screenshots folder and
 * broadcasts a media-scan request for the new file. showScreenshotPreview does the capture and
 * display and calls saveScreenshot synchronously on the calling thread. It then dismisses the
 * dialog 500 ms later through a Handler on that thread's looper. On API 23 and above without
 * write-storage permission, it dismisses the dialog at once and saves nothing.
 */
package com.wk.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenshotUtils {
	/**
	 * 保存指定位图至DCIM/Screenshots目录下，并通知系统相册更新
	 */
    public static boolean saveScreenshot(Context context, String fileName, Bitmap bmp) {
        // The Screenshots folder is created when it is absent. If writing fails, the error is
        // printed, no broadcast is sent and false is returned.
        String saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
                + File.separator + "Screenshots" + File.separator;
        FileOutputStream fos = null;
        File file = null;
        try {
            new File(saveDir).mkdirs();
            file = new File(saveDir, fileName);
            // An existing file with the same name is overwritten.
            fos = new FileOutputStream(file);
            // 压缩指定位图并写出至输出流
            bmp.compress(Bitmap.CompressFormat.PNG, 80, fos);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 发送广播，通知系统相册更新
        try {
            // file is non-null here, because any failure in the try above already returned false.
            Uri uri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 在指定activity中显示截屏预览对话框，并保存截屏
     * @param activity 指定的activity
     * @return 截屏是否已保存
     */
    public static boolean showScreenshotPreview(Activity activity) {
        if (activity == null) {
            return false;
        }

        // 创建对话框
        final AlertDialog dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
        // 获取自定义对话框布局
        View contentView = activity.getLayoutInflater().inflate(AppResources.getLayoutId("wk_shot_screen_preview"), null);
        // 自定义对话框控件
        ImageView preview = contentView.findViewById(AppResources.getViewId("shot_screen_img"));
        // Back cannot close the dialog; it closes only through the dismiss calls below.
        dialog.setCancelable(false);
        dialog.setView(contentView);

        View decorview = activity.getWindow().getDecorView();
        decorview = decorview.getRootView();
        // The root view's drawing cache is enabled only long enough to build it and copy it into
        // bmp. The copy is made before the cache is disabled and destroyed, which releases the
        // cached bitmap.
        decorview.setDrawingCacheEnabled(true);
        decorview.buildDrawingCache();
        Bitmap bmp = Bitmap.createBitmap(decorview.getDrawingCache());
        // 取消绘图缓存
        decorview.setDrawingCacheEnabled(false);
        decorview.destroyDrawingCache();

        preview.setImageBitmap(bmp);

        // 显示自定义对话框
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        window.setWindowAnimations(AppResources.getStyleId("wk_srceen_shot_anim"));
        dialog.show();

        // 启动截屏保存任务
        String fileName = "wk_screenshot_" + System.currentTimeMillis() + ".png";
        // Below API 23, or if the check throws, the save goes ahead.
        int hasWriteStoragePermission = PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                hasWriteStoragePermission = ActivityCompat.checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Without permission the preview is closed immediately and no file is written.
            if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                dialog.dismiss();
                return false;
            }
        }
        // The write runs on the calling thread while the dialog is showing, so a slow write delays
        // this method's return.
        boolean saved = saveScreenshot(activity, fileName, bmp);

        // 关闭自定义对话框
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 500);
        // The result reflects only saveScreenshot; the dialog may still be visible when the caller
        // receives it.
        return saved;
    }
}
