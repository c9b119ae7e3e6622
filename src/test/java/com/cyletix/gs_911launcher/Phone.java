package com.cyletix.gs_911launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.cyletix.gs_911launcher.DataHandler.DeviceFinder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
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

    /** Joins a Wi-Fi network; ssid null: Android does not tell its name ("<unknown ssid>"). */
    static void joinWifi(String ssid) {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(wifiInfo).setSSID(ssid);
        }
        shadowOf(wifiManager()).setConnectionInfo(wifiInfo);
        setActiveNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    static void leaveWifi() {
        setActiveNetwork(null);
    }

    /** Turns the phone's own hotspot on, under the name given. */
    static void startHotspot(String ssid) {
        WifiManager wifiManager = wifiManager();
        // The hotspot state comes from the Wi-Fi service, which Robolectric leaves off.
        IWifiManager service = ReflectionHelpers.getField(wifiManager, "mService");
        ReflectionHelpers.setField(wifiManager, "mService", Proxy.newProxyInstance(IWifiManager.class.getClassLoader(),
                new Class<?>[] {IWifiManager.class}, (proxy, method, args) -> method.getName().equals("getWifiApEnabledState")
                        ? WifiManager.WIFI_AP_STATE_ENABLED : method.invoke(service, args)));
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = ssid;
        wifiManager.setWifiApConfiguration(configuration);
        setActiveNetwork(null);
    }

    /** Pauses or continues the stand-in devices, so that none or all of them answer. */
    static void pauseDevices(boolean pause) throws Exception {
        new ProcessBuilder("kill", pause ? "-STOP" : "-CONT", System.getenv("DEVICES_PID")).start().waitFor();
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

    /** Waits until MainActivity's search is over: its searching text is gone. */
    static void waitForSearch(MainActivity activity) throws InterruptedException {
        View searching = activity.findViewById(R.id.SearchingTextView);
        waitUntil(() -> searching.getVisibility() == View.GONE, 10000);
    }

    /** The activity that the app started last for the class given (null: a browser's ACTION_VIEW), or null. */
    static Intent started(Class<?> activityClass) {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (activityClass == null ? Intent.ACTION_VIEW.equals(intent.getAction())
                    : intent.getComponent() != null && activityClass.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static WifiManager wifiManager() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    private static void setActiveNetwork(NetworkInfo networkInfo) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(networkInfo);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
