package com.alnenia.j5pro;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Application. Holds the VPN state that TunnelManager writes and FloatingVpnWindow polls, in
 * the SECONDVPN_PREFS preferences beside the settings and the profiles.
 */
public class SecondVPN extends Application {
    public static SharedPreferences app_prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        refreshPreferences(this);
    }

    public static void refreshPreferences(Context context) {
        app_prefs = context.getSharedPreferences("SECONDVPN_PREFS", Context.MODE_PRIVATE);
    }

    public static boolean isVpnRunning() {
        return app_prefs.getBoolean("IS_VPN_RUNNING", false);
    }

    public static void setVpnRunning(boolean running) {
        app_prefs.edit().putBoolean("IS_VPN_RUNNING", running).apply();
    }

    public static String getCurrentVpnStatus() {
        return app_prefs.getString("VPN_STATUS", "DISCONNECTED");
    }

    public static void setCurrentVpnStatus(String status) {
        app_prefs.edit().putString("VPN_STATUS", status).apply();
    }

    /** The settings page's "Enable Wake Lock" switch, on by default as the switch shows it. */
    public static boolean isEnableWakeLock() {
        return app_prefs.getBoolean("IS_ENABLE_WAKELOCK", true);
    }
}
