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
        View searching = activity.findViewById(R.id.SearchingTextView);
        Phone.waitUntil(() -> searching.getVisibility() == View.GONE, 10000);

        StringBuilder screen = new StringBuilder("\n== " + activity.getTitle() + " ==\n");
        screen.append(text(activity, R.id.ConnectedTextView)).append(text(activity, R.id.SSIDTextView)).append('\n');
        ViewGroup rows = activity.findViewById(R.id.LocalDevicesList);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            screen.append(text(row, R.id.DeviceNameTextView)).append("  ").append(text(row, R.id.DeviceIDTextView)).append('\n');
        }
        if (activity.findViewById(R.id.NoDevicesView).getVisibility() == View.VISIBLE) {
            screen.append(text(activity, R.id.NoDevicesTextView)).append('\n');
        }
        screen.append(text(activity, R.id.DemoDeviceNameTextView)).append("  ").append(text(activity, R.id.DemoDeviceIDTextView));
        System.out.println(screen);
    }

    private static CharSequence text(Object parent, int id) {
        View view = parent instanceof View ? ((View) parent).findViewById(id) : ((MainActivity) parent).findViewById(id);
        return ((TextView) view).getText();
    }
}
