package com.wk.sdk.core;

import android.app.Activity;
import android.content.Context;

import com.wk.sdk.entity.WkPayRequest;
import com.wk.sdk.entity.WkReportDataRequest;
import com.wk.sdk.listener.WkListener;

import java.util.Map;

/**
 * Static facade with no state of its own; every method forwards directly to SdkManager, so
 * lifecycle and callback rules live there.
 */
public class WkSdk {
    
    /**
     * 调用后，返回SDK版本号
     * @return String
     */
    public static String getSdkVersion(){
        return SdkManager.getSdkVersion();
    }
    
    /**
     * 在Activity的OnResume中调用此方法
     * @param context Context
     */
    public static void onResume(Context context){
        // bindContext also fills an empty activity slot; onPause calls attachContext, which only
        // fills an empty context.
        SdkManager.bindContext(context);
    }
    
    /**
     * 在Activity的OnPause中调用此方法
     * @param context Context
     */
    public static void onPause(Context context){
        SdkManager.attachContext(context);
    }
    
    /**
     * 设置Application回调，在Application的onCreate()中调用，入参为Application对象
     * @param context Context
     */
    public static void setApplicationOnCreate(Context context){
        SdkManager.setApplicationOnCreate(context);
    }
    
    /**
     * 初始化SDK方法，入参为主Activity的对象
     * @param activity：主Activity对象
     * @param sdkConfig：初始化参数
     */
    public static void init(Activity activity, Map<String, Object> sdkConfig){
        SdkManager.init(activity,sdkConfig);
    }
    
    /**
     * 登录
     * @param activity Activity
     */
    public static void login(Activity activity){
        SdkManager.startLogin(activity);
    }
    
    /**
     * 登录状态检查，当前是否是登录状态
     * @param listener Listener
     */
    public static void checkLogin(WkListener listener){
        SdkManager.checkLogin(listener);
    }
    
    /**
     * 设置登录监听器
     * @param listener Listener
     */
    public static void setLoginListener(WkListener listener){
        SdkManager.setLoginListener(listener);
    }
    
    /**
     * 设置初始化监听器
     * @param listener Listener
     */
    public static void setInitListener(WkListener listener){
        SdkManager.setInitListener(listener);
    }
          
    /**
     * 支付，结果回调到支付监听器
     * @param orderInfo:支付请求
     * @param listener：Listener对象
     */
    public static void setPayListener(WkPayRequest orderInfo, WkListener listener){
        // Despite the setter-style name, this starts a payment through SdkManager.pay and passes
        // the listener along with this order.
        SdkManager.pay(orderInfo, listener);
    }
    
    /**
     * 上传扩展数据
     * @param reportDataRequest 上报数据
     * @param listener Listener对象
     */
    public static void setReportDataListener(WkReportDataRequest reportDataRequest,WkListener listener) {
    	// Likewise submits the report through SdkManager.reportData rather than only storing the
    	// listener.
    	SdkManager.reportData(reportDataRequest, listener);
    }
    
    /**
     * 注销操作
     */
    public static void logout(){
    	SdkManager.logout();
    }
    
    /**
     * 设置注销监听器
     * @param listener Listener
     */
    public static void setLogoutListener(WkListener listener){
    	SdkManager.setLogoutListener(listener);
    }
    
    /**
     * 退出游戏
     * @param activity Activity
     */
    public static void quit(Activity activity){
    	// Starts the exit flow; setQuitListener registers the listener separately.
    	SdkManager.startExit(activity);
    }
    
    /**
     * 设置退出监听器
     * @param listener Listener
     */
    public static void setQuitListener(WkListener listener){
    	SdkManager.setQuitListener(listener);
    }
    
    /**
     * 获取token信息
     * @param listener 回调监听器
     */
    public static void getTokenInfo(WkListener listener){
    	SdkManager.getTokenInfo(listener);
    }
    
	
}
