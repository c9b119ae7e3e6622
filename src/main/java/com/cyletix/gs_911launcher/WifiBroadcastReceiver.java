package com.cyletix.gs_911launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Registered by MainActivity for Wi-Fi state and connectivity broadcasts. On each one it reads the
 * phone's current network and tells wifiListener: the phone's own hotspot, a Wi-Fi network (with
 * its SSID when Android gives it), or no Wi-Fi.
 */
public class WifiBroadcastReceiver extends BroadcastReceiver {

    private static final String UNKNOWN_SSID = "<unknown ssid>";

    public WifiListener wifiListener;
    public Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (isHotspotEnabled(wifiManager)) {
            wifiListener.HotspotConnected(getHotspotSSID(wifiManager));
        } else if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            String ssid = wifiManager.getConnectionInfo().getSSID();
            if (ssid == null || ssid.equals(UNKNOWN_SSID)) {
                wifiListener.WifiConnected();
            } else {
                wifiListener.WifiConnected(ssid.replace("\"", ""));
            }
        } else {
            wifiListener.WifiDisconnected();
        }
    }

    // The hotspot calls are hidden from apps, so they are reached by reflection; where Android
    // refuses them, the hotspot counts as off or its name as unknown.
    private boolean isHotspotEnabled(WifiManager wifiManager) {
        try {
            return (Boolean) WifiManager.class.getMethod("isWifiApEnabled").invoke(wifiManager);
        } catch (Exception e) {
            return false;
        }
    }

    private String getHotspotSSID(WifiManager wifiManager) {
        try {
            return ((WifiConfiguration) WifiManager.class.getMethod("getWifiApConfiguration").invoke(wifiManager)).SSID;
        } catch (Exception e) {
            return null;
        }
    }
}
