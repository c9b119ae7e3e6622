/*
 * Each test starts MainActivity in the private network, drives the phone's network through Phone,
 * waits for the search and then reads texts and rows off the screen. Some tests pause the devices
 * or point standard output at a buffer to read what a locate prints. restore undoes both after
 * every test, so later tests see every device answering and the real console.
 */
package com.cyletix.gs_911launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyletix.gs_911launcher.DataHandler.Objects.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** Wi-Fi status, search, refresh and locate, against the stand-in devices of stubs/wifi-network.sh. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSearchTest {

    /** The rows of the two stand-in devices that stubs/wifi-network.sh starts. */
    private static final List<String> STAND_IN_ROWS = List.of("GS100 654 321 10.77.0.3", "GS200 123 456 10.77.0.2");

    /**
     * Kept before any test redirects System.out, so restore can put the console back.
     */
    private final PrintStream stdout = System.out;
    /**
     * Autoflush makes each print visible to the waiting conditions at once.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private MainActivity activity;

    /**
     * No network is joined yet, so each test picks its own network state.
     */
    @Before
    public void startApp() {
        Phone.checkPrivateNetwork();
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Runs even after a failed test; paused devices or a redirected console would spoil every
     * later test.
     */
    @After
    public void restore() throws Exception {
        System.setOut(stdout);
        Phone.pauseDevices(false);
    }

    @Test
    public void wifiWithSsidListsEachDeviceOnce() throws Exception {
        Phone.joinWifi("HomeNetwork");
        // Joining starts the search at once: the searching text shows before any device has
        // answered.
        assertEquals(activity.getString(R.string.searching), text(R.id.SearchingTextView));
        Phone.waitForSearch(activity);

        assertEquals(activity.getString(R.string.connected_to), text(R.id.ConnectedTextView));
        // The SSID view carries a leading space after the connected label.
        assertEquals(" HomeNetwork", text(R.id.SSIDTextView));
        // Equality with the two expected rows fails on a device listed twice or missing, and
        // rows() sorts, so answer order does not matter.
        assertEquals(STAND_IN_ROWS, rows());
    }

    @Test
    public void wifiWithUnknownSsidSearchesUnderNoSsid() throws Exception {
        // A null SSID leaves Android's unknown name, which the app shows as no_ssid while still
        // searching.
        Phone.joinWifi(null);
        Phone.waitForSearch(activity);

        assertEquals(" " + activity.getString(R.string.no_ssid), text(R.id.SSIDTextView));
        assertEquals(STAND_IN_ROWS, rows());
    }

    @Test
    public void hotspotWithoutDevicesOffersNoWifiPanel() throws Exception {
        // No device answers while paused, so the search ends with an empty list.
        Phone.pauseDevices(true);
        Phone.startHotspot("PhoneHotspot");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.SearchingTextView).getVisibility());
        Phone.waitForSearch(activity);

        assertEquals(" PhoneHotspot", text(R.id.SSIDTextView));
        assertEquals(activity.getString(R.string.no_devices_hotspot), text(R.id.NoDevicesTextView));
        // On the phone's own hotspot the Wi-Fi settings button stays hidden, unlike on Wi-Fi.
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.WifiSettingsButton).getVisibility());
    }

    @Test
    public void wifiOffEmptiesList() throws Exception {
        Phone.joinWifi("HomeNetwork");
        Phone.waitForSearch(activity);
        // Losing Wi-Fi clears the rows found before and hides the SSID.
        Phone.leaveWifi();

        assertEquals(activity.getString(R.string.no_wifi), text(R.id.ConnectedTextView));
        assertEquals(View.GONE, activity.findViewById(R.id.SSIDTextView).getVisibility());
        assertEquals(List.of(), rows());
    }

    @Test
    public void noAnswerOnWifiOffersWifiPanel() throws Exception {
        Phone.pauseDevices(true);
        Phone.joinWifi("HomeNetwork");
        Phone.waitForSearch(activity);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.NoDevicesView).getVisibility());
        assertEquals(activity.getString(R.string.no_devices), text(R.id.NoDevicesTextView));
        View button = activity.findViewById(R.id.WifiSettingsButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void refreshSearchesAgain() throws Exception {
        Phone.joinWifi("HomeNetwork");
        Phone.waitForSearch(activity);
        // Refresh empties the list and shows the searching text before the second search fills it
        // again.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.SearchingTextView).getVisibility());
        assertEquals(List.of(), rows());
        Phone.waitForSearch(activity);
        assertEquals(STAND_IN_ROWS, rows());
    }

    @Test
    public void locateIconMakesDeviceVibrate() throws Exception {
        Phone.joinWifi("HomeNetwork");
        Phone.waitForSearch(activity);
        // Redirected only after the search, so the buffer holds just what follows the locate tap.
        System.setOut(new PrintStream(output, true));
        ViewGroup list = activity.findViewById(R.id.LocalDevicesList);
        list.getChildAt(0).findViewById(R.id.LocateDeviceButton).performClick();

        Phone.waitUntil(() -> output.toString().contains("Device should be vibrating"), 5000);
    }

    @Test
    public void silentDeviceTimesOut() throws Exception {
        System.setOut(new PrintStream(output, true));
        Device device = new Device();
        device.setAddress("10.77.0.9"); // no stand-in device has this address
        activity.locateDevice(device);

        // split with limit -1 keeps trailing empty pieces, so more than 10 pieces means at least
        // 10 time-out messages; for example, 10 messages give 11 pieces.
        Phone.waitUntil(() -> output.toString().split("Error: Time out.", -1).length > 10, 15000);
        // The extra wait lets any late answer print before the check that none came.
        Thread.sleep(1500);
        assertFalse(output.toString().contains("Device should be vibrating"));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private List<String> rows() {
        ViewGroup list = activity.findViewById(R.id.LocalDevicesList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.DeviceNameTextView)).getText() + " "
                    + ((TextView) row.findViewById(R.id.DeviceIDTextView)).getText());
        }
        // A null comparator sorts in natural String order, which puts GS100 before GS200, as in
        // STAND_IN_ROWS.
        rows.sort(null);
        return rows;
    }
}
