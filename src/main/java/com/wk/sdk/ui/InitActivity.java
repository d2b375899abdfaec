/*
 * Shows a splash screen while SDK startup runs. After the permission check succeeds it requests
 * the OAID and starts the init report. On success it may show an update dialog, otherwise it waits
 * splashSeconds before opening the notice and finishing. If the report fails, the splash finishes
 * after 10 seconds. Double-tapping the version text shows a debug info dialog and lengthens the
 * wait.
 */
package com.wk.sdk.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.wk.sdk.core.SdkManager;
import com.wk.sdk.listener.OnDoubleClickListener;
import com.wk.sdk.utils.AppResources;
import com.wk.sdk.utils.AppUtils;
import com.wk.sdk.utils.Html5PackageManager;
import com.wk.sdk.utils.device.oaid.OaidHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@SuppressLint({"InlinedApi","Registered", "MissingPermission"})
public class InitActivity extends FragmentActivity implements OaidHelper.OaidListener {

	public static InitActivity instance;

	public View contentView;
	private TextView versionView, tipsView;
	private ImageView logoView, loadBarView;
	// Static, so the 10-second value set by a double tap lasts for the rest of the process; it
	// only affects the no-update branch of checkUpdate.
	private static int splashSeconds = 2;
	private AppUtils.PermissionCallback permissionCallback;
	private OaidHelper oaidHelper;
	
	private void finishSplash(){
		AppUtils.log("init close");
		this.finish();
	}
	
	// On Android 9 and later, makes a PackageParser$Package constructor accessible and sets
	// ActivityThread's mHiddenApiWarningShown flag by reflection. Each step's exception is printed
	// and otherwise ignored.
	private void bypassHiddenApiWarning(){
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			try { 
            	Class.forName("android.content.pm.PackageParser$Package").getDeclaredConstructor(String.class).setAccessible(true);
            } catch (Exception e) {
        	 	e.printStackTrace();
            }
			try { 
				Class<?> cls = Class.forName("android.app.ActivityThread");
				Method currentActivityThread = cls.getDeclaredMethod("currentActivityThread");
				currentActivityThread.setAccessible(true);
				Object activityThread = currentActivityThread.invoke(null);
				Field f = cls.getDeclaredField("mHiddenApiWarningShown");
				f.setAccessible(true);
				f.setBoolean(activityThread, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	private void showInfoDialog(){
		// Not cancelable, so only the OK button closes it, and that also finishes the splash.
		new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("信息")
            .setMessage("appid="+AppUtils.getAppId(this)+"\n"
            +"cid="+ AppUtils.getChannel(this)+"\n"
            +"token="+AppUtils.getToken(this)+"\n"
            +"sdk_version="+AppUtils.getSdkVersion()+"\n"
            +"app_version="+AppUtils.getAppVersion(this)+"\n"
            +"html5_version="+ Html5PackageManager.readLocalVersion(this) +"\n"
    		+"simulator="+AppUtils.isSimulator(this)+"\n"
    		+"android_id="+ AppUtils.getAndroidId(this) +"\n"
    		+"imei="+ AppUtils.getImei(this) +"\n"
    		+"oaid="+ AppUtils.getOaid(this)
            )       
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finishSplash();
                }
            }).setCancelable(false).show();
	}

	private void initViews() {
		instance = this;
		contentView = this.getLayoutInflater().inflate(AppResources.getLayoutId("wk_init_view"), null);
		tipsView = contentView.findViewById(AppResources.getViewId("tips"));
		versionView = contentView.findViewById(AppResources.getViewId("version"));
		logoView = contentView.findViewById(AppResources.getViewId("logo"));
		loadBarView = contentView.findViewById(AppResources.getViewId("loadbar"));
		
		// Logo and locked orientation both follow SdkManager's horizontal setting.
		if(SdkManager.isScreenHorizontal()){
			logoView.setImageResource(AppResources.getDrawableId("wk_init_traverse_logo"));
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			logoView.setImageResource(AppResources.getDrawableId("wk_init_vertical_logo"));
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		this.setContentView(contentView);
		versionView.setText(AppUtils.getSdkVersion());
		// The loadbar background must be an AnimationDrawable, or this cast throws.
		AnimationDrawable animation = (AnimationDrawable)loadBarView.getBackground();
		animation.start();
		versionView.setOnTouchListener(new OnDoubleClickListener(new OnDoubleClickListener.DoubleClickCallBack(){
			@Override
			public void onDoubleClick() {
				splashSeconds = 10;
				showInfoDialog();
			}
		}));
		AppUtils.log("init view");
	}
	
	
	private static void openNoticeView(){
		AppUtils.log("init openNoticeView");
		// Only mode 1 opens the notice; other values skip it.
		int noticeMode = SdkManager.CoreConfig.getNoticeMode();
		if(noticeMode == 1){
			SdkManager.openNotice();
		}
	}
	
	
	private void checkUpdate(){
		AppUtils.log("init updateCheck");
		tipsView.setText("正在检查更新...");
		String localVersion = AppUtils.getAppVersion(instance);
		String remoteVersion = SdkManager.CoreConfig.getUpdateVersion();
		int updateMode = SdkManager.CoreConfig.getUpdateMode();
		int updateForce = SdkManager.CoreConfig.getUpdateForce();
        // The update dialog appears only when update mode is 1 and compareVersion of the local
        // version against the remote one returns -1. Closing the dialog then opens the notice and
        // finishes the splash.
        if (updateMode == 1 && AppUtils.compareVersion(localVersion, remoteVersion) == -1) {
        	// updateForce 1 becomes true and any other value false, passed to the dialog as
        	// "force".
        	boolean force = updateForce == 1;
			String downloadUrl = SdkManager.CoreConfig.getUpdateUrl();
			String remark = SdkManager.CoreConfig.getUpdateRemark();
			Bundle bundleArgs = new Bundle();
			bundleArgs.putString("downloadUrl", downloadUrl);
			bundleArgs.putString("remark", remark);
			bundleArgs.putBoolean("force", force);
			UpdateDialogFragment  updateDialogFragment = new UpdateDialogFragment();
			updateDialogFragment.show(getSupportFragmentManager() , "updateDialogFragment");
			updateDialogFragment.setArguments(bundleArgs);
			updateDialogFragment.setDismissListener(new UpdateDialogFragment.DismissListener() {
				@Override
				public void onDismiss() {
					openNoticeView();
					finishSplash();
				}
			});
		}else{
			new Handler().postDelayed(new Runnable(){
	            public void run() {
	            	openNoticeView();
	            	finishSplash();
	            }
	        }, splashSeconds * 1000);
		}
	}
	
	
	// Empty so the back key cannot close the splash while startup is running.
	@Override
	public void onBackPressed() {
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		initViews();
		bypassHiddenApiWarning();
		// On failure only a log is written, so the splash stays open with no timer.
		permissionCallback = new AppUtils.PermissionCallback() {
			@Override
			public void onFailure() {
				AppUtils.log("permissionListener onFailure");
			}
			@Override
			public void onSuccess() {
				AppUtils.log("permissionListener onSuccess");
				try {
					oaidHelper = new OaidHelper(instance);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Kept in its own try so that if construction failed and oaidHelper is null, the
				// exception stays local and initReport still runs.
				try {
					oaidHelper.requestIds(instance);
				} catch (Exception e) {
					e.printStackTrace();
				}
				SdkManager.initReport(new SdkManager.ReportCallback() {
					@Override
					public void onSuccess(String message) {
						tipsView.setText(message);
						SdkManager.showToast(message);
						checkUpdate();
						AppUtils.log("init finish");
					}
					@Override
					public void onFailure(String message) {
						tipsView.setText(message);
						SdkManager.showToast(message);
						// On report failure the message stays visible for 10 seconds before the
						// splash closes, without an update check or notice.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								finishSplash();
							}
						}, 10000);
					}
				});
			}
		};
		// The result arrives through onRequestPermissionsResult, which passes it to AppUtils with
		// the same callback.
		AppUtils.checkPermissions(this, permissionCallback);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(logoView!=null){
			// Picks the logo from the current resource orientation rather than from the SDK
			// setting used in initViews.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				logoView.setImageResource(AppResources.getDrawableId("wk_init_vertical_logo"));
	        }else {
	        	logoView.setImageResource(AppResources.getDrawableId("wk_init_traverse_logo"));
			}
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void OnIdsAvalid(String oaid) {
		// Empty OAID results are ignored, so an earlier stored value is kept.
		if(!TextUtils.isEmpty(oaid)){
			AppUtils.log("OAID:" + oaid);
			SdkManager.CoreConfig.setOaid(oaid);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		AppUtils.handlePermissionsResult(this, requestCode, permissions, grantResults, permissionCallback);
	}

}
