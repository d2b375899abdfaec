package com.wk.sdk.utils.device.oaid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 获取设备OAID
 * 向设备的标识服务请求OAID，并在主线程交给OaidListener
 */
public class OaidHelper {

    private final OaidListener listener;

    public interface OaidListener {
        void OnIdsAvalid(String oaid);
    }

    public OaidHelper(OaidListener listener) {
        this.listener = listener;
    }

    public void requestIds(Context context) {
        final String oaid = DeviceIdentifierService.getOaid(context);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.OnIdsAvalid(oaid);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.OnIdsAvalid(oaid);
                }
            });
        }
    }
}
