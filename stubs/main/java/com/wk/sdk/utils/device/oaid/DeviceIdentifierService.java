package com.wk.sdk.utils.device.oaid;

import android.content.Context;

/**
 * STAND-IN for the device's identifier (OAID) service, which belongs to the phone and is not
 * rebuilt here. It answers the OAID a run installed on it, and "" (no OAID) by default.
 */
public class DeviceIdentifierService {

    private static String oaid = "";

    /** Installs the OAID this stand-in device answers; null installs none. */
    public static void install(String deviceOaid) {
        oaid = deviceOaid == null ? "" : deviceOaid;
    }

    public static String getOaid(Context context) {
        return oaid;
    }
}
