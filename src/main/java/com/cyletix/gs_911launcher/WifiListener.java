package com.cyletix.gs_911launcher;

/**
 * Told by WifiBroadcastReceiver what network the phone is on after each Wi-Fi or connectivity
 * broadcast.
 */
public interface WifiListener {
    void WifiConnected(String wifiSSID);
    void WifiConnected();
    void HotspotConnected(String wifiSSID);
    void WifiDisconnected();
}
