/*
 * Offers an app update described by the "downloadUrl", "remark" and "force" arguments, and
 * downloads the APK through OkHttpUtils into a cache directory. The download callbacks post
 * messages 1 (started), 2 (progress), 3 (failed) and 4 (finished) through the static
 * messageHandler to uiHandler. uiHandler updates the submit button and records the code in status,
 * and the submit click dispatches on that status. A forced update hides cancel and blocks
 * cancelling; once a download starts, back and outside touches are blocked too. The
 * DismissListener, taken from the setter or from a host activity that implements it, is notified
 * at most once.
 */
package com.wk.sdk.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wk.sdk.listener.OnMultiClickListener;
import com.wk.sdk.utils.AppResources;
import com.wk.sdk.utils.AppUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class UpdateDialogFragment extends DialogFragment {
    private View contentView;
    private Dialog dialog;
    private TextView submitButton;
    private TextView cancelButton;
    private ProgressBar progressBar;
    private TextView remarkView;
    private String downloadUrl;
    private String remark;
    /**
     * Holds the what of the last handled message: 0 ready, 1 started, 2 progress, 3 failed, 4
     * finished. It starts at 0.
     */
    private int status = 0;
    private DismissListener dismissListener;
    private boolean force = false;
    private Handler uiHandler;
    /**
     * Set when a download starts and never reset, so back stays consumed from then on.
     */
    private boolean downloading = false;
    private FragmentActivity activity;
    private String apkPath;

    public static interface DismissListener {
        void onDismiss();
    }

    public UpdateDialogFragment() {
    }

    private void startDownload(String downloadUrl, Handler handler) {
        if (handler != null) {
            // A null handler keeps whatever messageHandler was set before.
            messageHandler = handler;
        }

        // An empty URL returns before any message is sent, so status stays 0.
        if (!AppUtils.isNotEmpty(downloadUrl)) {
            return;
        }

        OkHttpClient client = new OkHttpClient.Builder().build();

        // Each call installs a freshly built client as OkHttpUtils' global client.
        OkHttpUtils.initClient(client);

        if (messageHandler != null) {
            Message msg = messageHandler.obtainMessage();
            msg.what = 1;
            messageHandler.sendMessage(msg);
        }

        final String fileName = System.currentTimeMillis() + ".apk";
        // app-private cache, out of other apps' reach; below API 24 the installer reads a file:// uri,
        // so the app's external cache is used there
        final String saveDir = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? activity.getCacheDir() : activity.getExternalCacheDir()).getAbsolutePath();
        OkHttpUtils.get().url(downloadUrl).build().execute(new FileCallBack(saveDir,
                fileName) {
            @Override
            public void onResponse(File response, int id) {
                if (messageHandler != null) {
                    Message msg = messageHandler.obtainMessage();
                    msg.what = 4;
                    Bundle bundle = new Bundle();
                    // The path is rebuilt from the same saveDir and fileName, for example
                    // "<cacheDir>/<millis>.apk".
                    bundle.putString("targetFilePath", saveDir + File.separator + fileName);
                    msg.setData(bundle);
                    messageHandler.sendMessage(msg);
                }
            }

            @Override
            public void inProgress(float progress, long total, int id) {
                super.inProgress(progress, total, id);
                // progress is a fraction; for example, 0.372f becomes 37.
                int percent = (int) (progress * 100);
                AppUtils.log("progress:" + percent);
                if (messageHandler != null) {
                    Message msg = messageHandler.obtainMessage();
                    msg.what = 2;
                    Bundle bundle = new Bundle();
                    bundle.putInt("progress", percent);
                    msg.setData(bundle);
                    messageHandler.sendMessage(msg);
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                if (messageHandler != null) {
                    Message msg = messageHandler.obtainMessage();
                    msg.what = 3;
                    messageHandler.sendMessage(msg);
                }
                e.printStackTrace();
            }
        });
    }

    private void dismissDialog() {
        // The listener is cleared after one call, so a cancel followed by onDestroy notifies only
        // once.
        if (dismissListener != null) {
            dismissListener.onDismiss();
            dismissListener = null;
        }

        // The field is nulled after dismissing, so onStart fetches the dialog again if it runs
        // later.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void setupKeyListener() {
        if (getDialog() != null) {
            getDialog().setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Returning true consumes back while forced or downloading. Otherwise the
                        // dialog is dismissed and false lets default back handling continue.
                        if (force || downloading) {
                            return true;
                        } else {
                            dismissDialog();
                            return false;
                        }
                    }
                    return false;
                }
            });
        }
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Turning showsDialog off before super.onActivityCreated makes the base class skip its own
        // dialog setup for this call. The flag is then restored, and the content view, owner
        // activity and saved dialog state are applied here.
        if (getShowsDialog()) {
            setShowsDialog(false);
        }
        super.onActivityCreated(savedInstanceState);
        setShowsDialog(true);

        View v = getView();
        if (v != null) {
            if (v.getParent() != null) {
                throw new IllegalStateException("DialogFragment can not be attached to a container view");
            }
            getDialog().setContentView(v);
        }
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            getDialog().setOwnerActivity(activity);
        }

        if (savedInstanceState != null) {
            Bundle dialogState = savedInstanceState.getBundle("android:savedDialogState");
            if (dialogState != null) {
                getDialog().onRestoreInstanceState(dialogState);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host activity that implements DismissListener replaces any listener given earlier
        // through setDismissListener.
        if (getActivity() instanceof DismissListener) {
            dismissListener = (DismissListener) getActivity();
        }

        // The cast requires a FragmentActivity host; any other context throws ClassCastException.
        activity = (FragmentActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            downloadUrl = bundle.getString("downloadUrl");
            remark = bundle.getString("remark");
            force = bundle.getBoolean("force");
        }

        setStyle(STYLE_NO_TITLE, AppResources.getStyleId("wk_update_dialog"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dialog = getDialog();
        if (dialog != null) {
            if (dialog.getWindow() != null) {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            // A forced update cannot be cancelled by touching outside or by cancel.
            dialog.setCanceledOnTouchOutside(!force);
            dialog.setCancelable(!force);
        }

        contentView = inflater.inflate(AppResources.getLayoutId("wk_update_dialog_view"), container, false);
        progressBar = contentView.findViewById(AppResources.getViewId("progress"));
        remarkView = contentView.findViewById(AppResources.getViewId("text_remark"));

        submitButton = contentView.findViewById(AppResources.getViewId("btn_submit"));
        cancelButton = contentView.findViewById(AppResources.getViewId("btn_cancel"));

        setupKeyListener();

        progressBar.setMax(100);
        progressBar.setProgress(0);

        remarkView.setText(remark == null ? "" : remark);

        if (force) {
            submitButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
        } else {
            submitButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
        }

        if (uiHandler == null) {
            // Built once, on the thread running onCreateView, so the UI updates run there
            // whichever thread posts the messages.
            uiHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // status is assigned before the switch, so even an unlisted code changes what
                    // the next click does.
                    status = msg.what;
                    switch (msg.what) {
                        case 0: {
                            submitButton.setText("准备下载");
                        }
                        break;
                        case 1: {
                            submitButton.setText("开始下载");
                        }
                        break;
                        case 2: {
                            int progress = msg.getData().getInt("progress");
                            submitButton.setText("下载进度: " + progress + "%");
                            progressBar.setProgress(progress);
                        }
                        break;
                        case 3: {
                            submitButton.setText("失败，点击重试");
                        }
                        break;
                        case 4: {
                            submitButton.setText("开始安装");
                            progressBar.setProgress(100);
                            apkPath = msg.getData().getString("targetFilePath");
                            if (apkPath != null) {
                                // Installation starts as soon as the download finishes; a later
                                // click in state 4 starts it again.
                                AppUtils.installApk(activity, apkPath);
                            }
                        }
                        break;
                    }
                    return false;
                }
            });
        }
        submitButton.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                switch (status) {
                    case 0: {
                        // On a non-wifi network the confirmation is asynchronous, so downloading
                        // is still false at the check below. The lock is applied in the positive
                        // button instead, where the dialog parameter shadows the field, hence the
                        // qualified name.
                        if (!AppUtils.isWifiConnected(activity)) {
                            new AlertDialog.Builder(activity).setTitle("提醒").setMessage("当前不是使用WIFI网络，确定继续下载吗？")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startDownload(downloadUrl, uiHandler);
                                            cancelButton.setVisibility(View.GONE);
                                            progressBar.setVisibility(View.VISIBLE);
                                            downloading = true;
                                            UpdateDialogFragment.this.dialog.setCanceledOnTouchOutside(false);
                                            UpdateDialogFragment.this.dialog.setCancelable(false);
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton("取消", null).show();
                        } else {
                            // On wifi, downloading is true immediately, so the check below locks
                            // the dialog.
                            startDownload(downloadUrl, uiHandler);
                            cancelButton.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                            downloading = true;
                        }

                        if (dialog != null && downloading) {
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setCancelable(false);
                        }
                    }
                    break;
                    case 1:
                    case 2:
                        // download already running
                        break;
                    case 3: {
                        // After a failure, a click passes downloadUrl to AppUtils.openUrl and
                        // closes the dialog.
                        AppUtils.openUrl(activity, downloadUrl);
                        dismissDialog();
                    }
                    break;
                    case 4: {
                        if (apkPath != null) {
                            AppUtils.installApk(activity, apkPath);
                        }
                        // The dialog closes after the install is started, whether or not a path
                        // was received.
                        dismissDialog();
                    }
                    break;
                }
            }
        });
        cancelButton.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                dismissDialog();
            }
        });

        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Notifies the listener if no earlier dismissal already did.
        dismissDialog();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
        dismissListener = null;
        if (uiHandler != null) {
            // Pending UI messages are dropped, and clearing the static messageHandler makes later
            // download callbacks send nothing.
            uiHandler.removeCallbacksAndMessages(null);
        }
        uiHandler = null;
        messageHandler = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the arguments back into the fields; nothing is added to outState.
        Bundle bundle = getArguments();
        if (bundle != null) {
            downloadUrl = bundle.getString("downloadUrl");
            remark = bundle.getString("remark");
            force = bundle.getBoolean("force");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The field may have been nulled by dismissDialog, so the dialog is fetched again before
        // its window is sized.
        if (dialog == null) {
            dialog = getDialog();
        }
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.CENTER | Gravity.CENTER_VERTICAL;
            // The dialog spans the full width, wraps its content height and dims the screen behind
            // it by 20%.
            layoutParams.dimAmount = 0.2f;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }
    }

    /**
     * Static, so it is shared by all instances. startDownload sets it, the download callbacks post
     * through it, and onDetach clears it.
     */
    private static Handler messageHandler;
}
