package com.pelvorio.comm.device.wifi;

import android.content.Context;
import android.provider.Settings;

public class NetworkControl {
    /**
     * True when Wi-Fi is kept on while the screen sleeps (sleep policy "never"), which is also the
     * system default when the setting was never written.
     */
    public static boolean isWifiNeverDormancy(Context context) {
        int policy = Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_NEVER);
        return policy == Settings.Global.WIFI_SLEEP_POLICY_NEVER;
    }
}
