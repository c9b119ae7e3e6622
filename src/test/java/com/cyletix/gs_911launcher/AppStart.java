/*
 * Fails early outside the private network, starts the app, joins Wi-Fi and waits until the search
 * ends. It then prints one block: a title line, the connection status, one line for each found
 * device, the no-devices message when it shows, and the demo entry.
 */
package com.cyletix.gs_911launcher;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command of the README, not a test: MainActivity under Robolectric, the phone joins the
 * Wi-Fi network "HomeNetwork" as Android reports it, and what the screen shows after the search is
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws InterruptedException {
        Phone.checkPrivateNetwork();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Phone.joinWifi("HomeNetwork");
        Phone.waitForSearch(activity);

        View window = activity.getWindow().getDecorView();
        // A blank line comes first, then the activity title framed by "==".
        StringBuilder screen = new StringBuilder("\n== " + activity.getTitle() + " ==\n");
        // The SSID text carries its own leading space, so the two views are joined directly.
        screen.append(text(window, R.id.ConnectedTextView)).append(text(window, R.id.SSIDTextView)).append('\n');
        ViewGroup rows = activity.findViewById(R.id.LocalDevicesList);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            screen.append(text(row, R.id.DeviceNameTextView)).append("  ").append(text(row, R.id.DeviceIDTextView)).append('\n');
        }
        // The no-devices message is added only while its panel is visible.
        if (activity.findViewById(R.id.NoDevicesView).getVisibility() == View.VISIBLE) {
            screen.append(text(window, R.id.NoDevicesTextView)).append('\n');
        }
        screen.append(text(window, R.id.DemoDeviceNameTextView)).append("  ").append(text(window, R.id.DemoDeviceIDTextView));
        System.out.println(screen);
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
