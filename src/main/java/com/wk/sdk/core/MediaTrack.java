/*
 * Routes game lifecycle events (activation, login, registration, payment and exit) to one of the
 * toutiao, iqiyi, uc or kuaishou reporting SDKs, chosen by the channel string. init saves the
 * context, ids and debug flag in static fields that every later method reads, so it has to run
 * first. init also starts the toutiao, iqiyi or uc SDK, while kuaishou is only configured later in
 * activate. Each event method switches on the channel: a null or unlisted channel only logs, and
 * each SDK call prints its exceptions instead of throwing them.
 */
package com.wk.sdk.core;

import android.app.Application;
import android.content.Context;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.InitConfig;
import com.gism.sdk.GismConfig;
import com.gism.sdk.GismEventBuilder;
import com.gism.sdk.GismSDK;
import com.iqiyi.qilin.trans.QiLinTrans;
import com.iqiyi.qilin.trans.TransParam;
import com.kwai.monitor.log.OAIDProxy;
import com.kwai.monitor.log.TurboAgent;
import com.kwai.monitor.log.TurboConfig;
import com.wk.sdk.utils.AppUtils;

import org.json.JSONObject;

/**
 * 媒体追踪类
 * 用于游戏激活、登录、注册、支付、退出时的数据上报
 */
public class MediaTrack {

	/**
	 * Stays null until init runs. The iqiyi, uc and kuaishou setup reads it, as do the OAID
	 * lookups.
	 */
	private static Context appContext;
	private static String channel;
	private static String appId;
	private static String appName;
	private static String appChannel;
	/**
	 * Set once in init. It turns on each SDK's debug logging and is passed into the kuaishou
	 * config.
	 */
	private static boolean debugEnabled;

	/**
	 * 媒体追踪初始化
	 * @param context       Context
	 * @param channel       媒体渠道(toutiao，iqiyi，uc，kuaishou)
	 * @param appId         游戏ID
	 * @param appName       游戏名
	 * @param appChannel    游戏渠道
	 */
	public static void init(final Context context, String channel,
			String appId, String appName, String appChannel) {
		AppUtils.log("MediaTrack init");
		debugEnabled = AppUtils.isDebugMode(context);
		// The fields are stored before the null check, so a null channel still keeps the ids and
		// context.
		MediaTrack.appContext = context;
		MediaTrack.channel = channel;
		MediaTrack.appId = appId;
		MediaTrack.appName = appName;
		MediaTrack.appChannel = appChannel;
		if (channel == null) {
			return;
		}
		// There is no "kuaishou" case here because that SDK is set up in activate. Any other
		// unlisted value leaves every SDK uninitialised.
		switch (channel) {
			case "toutiao":
				try {
					InitConfig initConfig = new InitConfig(appId, appChannel);
					initConfig.setUriConfig(0);
					initConfig.setEnablePlay(true);
					if (debugEnabled) {
						// This nested try means a failure to enable logging does not skip
						// AppLog.init below.
						try {
							AppLog.setEnableLog(debugEnabled);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					try {
						AppLog.init(appContext, initConfig);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "iqiyi":
				if (debugEnabled) {
					try {
						QiLinTrans.setDebug(TransParam.LogLevel.LOG_DEBUG, false, "");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					// The OAID is read once here and handed to init.
					QiLinTrans.init(appContext, appId, appChannel, AppUtils.getOaid(appContext));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "uc":
				if (debugEnabled) {
					try {
						GismSDK.debug();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					// The cast needs the stored context to be an Application. With any other
					// Context the exception is printed and GismSDK.init never runs.
					GismConfig gismConfig = GismConfig.newBuilder((Application) appContext)
							.appID(appId)
							.appName(appName)
							.appChannel(appChannel)
							.build();
					GismSDK.init(gismConfig);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}

	/**
	 * 激活游戏
	 */
	public static void activate(){
		AppUtils.log("MediaTrack active");
		if (channel == null) {
			return;
		}
		switch (channel) {
			// These two channels have nothing to do on activation; their SDKs were already started
			// in init.
			case "iqiyi":
			case "toutiao":
				break;
			case "kuaishou":
				try{
					// Each call builds a fresh kuaishou config from the fields init stored.
					TurboAgent.init(
							TurboConfig.TurboConfigBuilder.create(appContext)
							.setAppId(appId)
							.setAppName(appName)
							.setAppChannel(appChannel)
							.setOAIDProxy(new OAIDProxy() {
								@Override
								public String getOAID() {
									// The OAID is looked up each time the SDK asks, not captured
									// at build time.
									return AppUtils.getOaid(appContext);
								}
							})
							.setEnableDebug(debugEnabled)
							.build());
				} catch (Exception e1){
					e1.printStackTrace();
				}
				try {
					// This sits in a separate try, so the resume is still reported even if
					// TurboAgent.init threw.
					TurboAgent.onPageResume(SdkManager.getActivity());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "uc":
				try {
					GismSDK.onLaunchApp();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}

	/**
	 * 媒体追踪登录事件
	 */
	public static void login() {
		AppUtils.log("MediaTrack login");
		if (channel == null) {
			return;
		}
		switch (channel) {
			case "toutiao":
				try {
					// Sent with an empty first argument and success set to true.
					GameReportHelper.onEventLogin("", true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "iqiyi":
				try {
					QiLinTrans.uploadTrans("login");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "uc":
				try {
					GismSDK.onEvent(GismEventBuilder.onRoleEVent().build());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case  "kuaishou":
				try {
					TurboAgent.onAppActive();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}


	/**
	 * 媒体追踪注册事件
	 * @param registerType 注册类型
	 */
	public static void register(String registerType) {
		AppUtils.log("MediaTrack register");
		if (channel == null) {
			return;
		}
		switch (channel) {
			case "toutiao":
				try {
					// registerType reaches only toutiao and uc; the iqiyi and kuaishou calls do
					// not take it.
					GameReportHelper.onEventRegister(registerType, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "iqiyi":
				try {
					QiLinTrans.uploadTrans("register");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "uc":
				try {
					GismSDK.onEvent(GismEventBuilder.onRegisterEvent()
							.isRegisterSuccess(true)
							.registerType(registerType)
							.build());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "kuaishou":
				try {
					TurboAgent.onRegister();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}


	/**
	 * 媒体追踪支付事件
	 * @param amount 支付金额
	 */
	public static void pay(int amount) {
		AppUtils.log("MediaTrack pay");
		if (channel == null) {
			return;
		}
		switch (channel) {
			case "toutiao":
				try {
					// Only amount varies here, in the last argument. The count is fixed at 1, the
					// currency is "¥", and the other text fields are empty.
					GameReportHelper.onEventPurchase("", "", "", 1,
							"", "¥", true, amount);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "iqiyi":
				try {
					JSONObject jsonObject = new JSONObject();
					// For example, pay(6) uploads "purchase" with {"money":6}.
					jsonObject.put("money", amount);
					QiLinTrans.uploadTrans("purchase", jsonObject);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "uc":
				try {
					GismSDK.onEvent(GismEventBuilder.onPayEvent()
							.isPaySuccess(true)
							.payAmount(amount)
							.build());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "kuaishou":
				try {
					TurboAgent.onPay(amount);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}

	/**
	 * 媒体追踪退出事件
	 */
	public static void quit() {
		AppUtils.log("MediaTrack quit");
		if (channel == null) {
			return;
		}
		switch (channel) {
			case "toutiao":
			case "iqiyi":
				break;
			case "uc":
				try {
					GismSDK.onExitApp();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "kuaishou":
				try {
					// This pairs with the onPageResume call in activate, on the activity returned
					// by SdkManager.getActivity.
					TurboAgent.onPagePause(SdkManager.getActivity());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}
}
