/*
 * Fetches the OAID from DeviceIdentifierService and passes it to the listener before requestIds
 * returns.
 */
package com.wk.sdk.utils.device.oaid;

import android.content.Context;

/**
 * 获取设备OAID
 * 向设备的标识服务请求OAID，并交给OaidListener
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
        listener.OnIdsAvalid(DeviceIdentifierService.getOaid(context));
    }
}
