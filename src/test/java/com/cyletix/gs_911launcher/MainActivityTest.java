package com.cyletix.gs_911launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsDemoDeviceAndAsksForLocation() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        View demo = activity.findViewById(R.id.DemoDeviceView);
        assertEquals(View.VISIBLE, demo.getVisibility());
        assertEquals(activity.getString(R.string.demo_device), ((TextView) demo.findViewById(R.id.DemoDeviceNameTextView)).getText().toString());
        assertEquals(activity.getString(R.string.demo_description), ((TextView) demo.findViewById(R.id.DemoDeviceIDTextView)).getText().toString());
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
