/*
 * Drives MainActivity through taps, preferences and the main looper's clock, and reads what it
 * started through Phone.started, which drains the queue of started intents. Found-device tests
 * first search the network of stubs/wifi-network.sh through searched(), while demo tests need no
 * network. Auto-connect tests store their preferences before the activity starts, then advance
 * Robolectric's main looper to run the countdown.
 */
package com.cyletix.gs_911launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Opening a device (found or demo), in the app or a browser, and auto-connect. */
@RunWith(RobolectricTestRunner.class)
public class OpenDeviceTest {

    private static final String DEVICE_SERIAL = "GS200 123 456"; // a stand-in of stubs/wifi-network.sh
    /**
     * The address of DEVICE_SERIAL, which the app passes to WebActivity with a leading slash.
     */
    private static final String DEVICE_ADDRESS = "10.77.0.2";

    /** A build whose allow_internal_browser is false. */
    @Implements(Resources.class)
    public static class NoInternalBrowser extends ShadowResources {
        @RealObject
        private Resources resources;

        @Implementation
        protected boolean getBoolean(int id) {
            // Gives false for allow_internal_browser alone; the && stops there, and every other id
            // is read from the real Resources.
            return id != R.bool.allow_internal_browser
                    && Shadow.<Boolean, Resources>directlyOn(resources, Resources.class, "getBoolean", ClassParameter.from(int.class, id));
        }
    }

    /**
     * The app's default preferences, where tests store auto-connect and browser settings before
     * MainActivity starts.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void tappingFoundDeviceOpensItsPageAndStoresSerial() throws Exception {
        MainActivity activity = searched().get();
        row(activity).performClick();

        assertEquals("http://" + DEVICE_ADDRESS, openedPage(activity, DEVICE_SERIAL, "/" + DEVICE_ADDRESS));
        // The tap also stores the serial for auto-connect.
        assertEquals(DEVICE_SERIAL, preferences.getString("prefAutoConnectSerial", null));
    }

    @Test
    public void tappingDemoDeviceOpensDemoPage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.DemoDeviceView).performClick();

        // The demo entry opens the same way, with demo_url as its address.
        String demoAddress = activity.getString(R.string.demo_url);
        assertEquals("http://" + demoAddress, openedPage(activity, activity.getString(R.string.demo_device), "/" + demoAddress));
    }

    @Test
    public void withoutInternalBrowserPreferenceAnExternalBrowserOpensPage() {
        // Committed before the activity is set up, so it is already set when the app starts.
        preferences.edit().putBoolean("prefBrowser", false).commit();
        assertExternalBrowserOpensDemoPage();
    }

    @Test
    @Config(shadows = NoInternalBrowser.class)
    public void withoutInternalBrowserInBuildAnExternalBrowserOpensPage() {
        assertExternalBrowserOpensDemoPage();
    }

    private void assertExternalBrowserOpensDemoPage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View demo = activity.findViewById(R.id.DemoDeviceView);
        demo.performClick();
        // A null class makes Phone.started look for the browser's ACTION_VIEW intent.
        assertEquals("http://" + activity.getString(R.string.demo_url), Phone.started(null).getDataString());

        // From here Robolectric fails any started intent that no activity handles, so the second
        // tap finds no browser and must show the error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        demo.performClick();
        assertEquals(activity.getString(R.string.error_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoConnectCountsDownThenOpensStoredDevice() throws Exception {
        MainActivity activity = searchedWithAutoConnect().get();
        TextView label = row(activity).findViewById(R.id.DeviceIDTextView);
        String connecting = activity.getString(R.string.connecting);
        // The countdown starts at 5 seconds once the stored serial is found.
        assertEquals(connecting + " 5s", label.getText().toString());

        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(connecting + " 4s", label.getText().toString()); // 3.5 s left, rounded up
        // 1.5 s plus 3.5 s is 5 s in total, the full countdown, after which the stored device
        // opens in WebActivity.
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        assertEquals(DEVICE_SERIAL, Phone.started(WebActivity.class).getStringExtra("Serial"));
    }

    @Test
    public void clickMenuOrLeavingCancelsAutoConnect() throws Exception {
        // Three ways to cancel: locating the device, choosing a menu item and pausing the
        // activity.
        List<Consumer<ActivityController<MainActivity>>> cancels = List.of(
                controller -> row(controller.get()).findViewById(R.id.LocateDeviceButton).performClick(),
                controller -> shadowOf(controller.get()).clickMenuItem(R.id.menu_about),
                controller -> controller.pause());
        for (Consumer<ActivityController<MainActivity>> cancel : cancels) {
            // Each case gets a fresh activity whose countdown is already running.
            ActivityController<MainActivity> controller = searchedWithAutoConnect();
            cancel.accept(controller);

            // Cancelling puts the device's address back in place of the countdown.
            assertEquals(DEVICE_ADDRESS, ((TextView) row(controller.get()).findViewById(R.id.DeviceIDTextView)).getText().toString());
            // Ten seconds, twice the countdown, pass with no WebActivity started.
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            assertNull(Phone.started(WebActivity.class));
            // The pause case has already paused the activity; the other cases are still resumed
            // and are paused here before stop and destroy.
            if (controller.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                controller.pause();
            }
            controller.stop().destroy();
        }
    }

    @Test
    public void returningFromATappedDeviceDoesNotOpenItAgain() throws Exception {
        // Auto-connect is on but no serial is stored yet; the tap below stores it.
        preferences.edit().putBoolean("prefAutoConnectEnabled", true).commit();
        ActivityController<MainActivity> controller = searched();
        row(controller.get()).performClick();
        // Phone.started drains this intent, so a later lookup finds only new starts.
        assertEquals(DEVICE_SERIAL, Phone.started(WebActivity.class).getStringExtra("Serial"));
        // MainActivity stays alive behind the opened page.
        assertFalse(controller.get().isFinishing());

        // Coming back and searching again finds the device whose serial the tap stored, yet no
        // countdown may open it.
        controller.pause().resume();
        Phone.joinWifi("HomeNetwork");
        Phone.waitForSearch(controller.get());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertNull(Phone.started(WebActivity.class));
    }

    /** MainActivity once it has searched the Wi-Fi network of the stand-in devices. */
    private ActivityController<MainActivity> searched() throws InterruptedException {
        Phone.checkPrivateNetwork();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Joining Wi-Fi after setup starts the search.
        Phone.joinWifi("HomeNetwork");
        Phone.waitForSearch(controller.get());
        return controller;
    }

    /** As searched(), with auto-connect on for the stand-in device, once its countdown runs. */
    private ActivityController<MainActivity> searchedWithAutoConnect() throws InterruptedException {
        // Both preferences are committed before setup, so the search already finds a device to
        // count down for.
        preferences.edit().putBoolean("prefAutoConnectEnabled", true).putString("prefAutoConnectSerial", DEVICE_SERIAL).commit();
        ActivityController<MainActivity> controller = searched();
        TextView label = row(controller.get()).findViewById(R.id.DeviceIDTextView);
        String connecting = controller.get().getString(R.string.connecting);
        // Polls the main looper for up to 2 seconds until the countdown label shows.
        Phone.waitUntil(() -> label.getText().toString().startsWith(connecting), 2000);
        return controller;
    }

    /** The row of the stand-in device DEVICE_SERIAL. */
    private static View row(MainActivity activity) {
        ViewGroup list = activity.findViewById(R.id.LocalDevicesList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Matched by the serial shown, not by position in the list.
            if (((TextView) row.findViewById(R.id.DeviceNameTextView)).getText().toString().equals(DEVICE_SERIAL)) {
                return row;
            }
        }
        throw new AssertionError("no row for " + DEVICE_SERIAL);
    }

    /** Checks the extras of the WebActivity started, starts it, and gives the page it loads. */
    private static String openedPage(MainActivity activity, String serial, String ipAddress) {
        Intent intent = Phone.started(WebActivity.class);
        assertEquals(serial, intent.getStringExtra("Serial"));
        assertEquals(ipAddress, intent.getStringExtra("IPAddress"));
        // Building WebActivity from the same intent runs its onCreate, which loads the page.
        WebActivity webActivity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // WebActivity sets the WebView as its whole content, so it is the content frame's only
        // child.
        WebView webView = (WebView) ((ViewGroup) webActivity.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(webView).getLastLoadedUrl();
    }
}
