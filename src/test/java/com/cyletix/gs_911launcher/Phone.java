package com.cyletix.gs_911launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.cyletix.gs_911launcher.DataHandler.DeviceFinder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.function.BooleanSupplier;

/**
 * Plays the phone's part for the app under Robolectric: its network state and the broadcast that
 * Android sends when it changes. Searches must stay inside stubs/wifi-network.sh.
 */
class Phone {

    /** Stops a test that would search anywhere but in the private network of stubs/wifi-network.sh. */
    static void checkPrivateNetwork() {
        String phoneAddress = System.getenv("PHONE_ADDRESS");
        assertNotNull("run inside stubs/wifi-network.sh", phoneAddress);
        assertEquals(phoneAddress, new DeviceFinder().getIpAddress().getHostAddress());
    }

    /** Wi-Fi connected; ssid as Android gives it (quoted, or "<unknown ssid>"), null for no Wi-Fi. */
    static void connectWifi(String ssid) {
        Context context = RuntimeEnvironment.getApplication();
        NetworkInfo networkInfo = ssid == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(networkInfo);
        if (ssid != null) {
            WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
            shadowOf(wifiInfo).setSSID(ssid);
            shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
        }
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the app's threads post to it. */
    static void waitUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
