/*
 * Checks MainActivity's start without any network. The demo entry shows with its name and
 * description, and the app asks for fine location. It toasts when that is denied, and it shows an
 * explaining dialog first when Android asks for a rationale.
 */
package com.cyletix.gs_911launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsDemoDeviceAndAsksForLocation() {
        // Setup runs create, start and resume, so the start-up permission request has already been
        // made.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        View demo = activity.findViewById(R.id.DemoDeviceView);
        assertEquals(View.VISIBLE, demo.getVisibility());
        assertEquals(activity.getString(R.string.demo_device), ((TextView) demo.findViewById(R.id.DemoDeviceNameTextView)).getText().toString());
        assertEquals(activity.getString(R.string.demo_description), ((TextView) demo.findViewById(R.id.DemoDeviceIDTextView)).getText().toString());
        // Fine location is the only permission requested at start.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void deniedLocationShowsToast() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Feeds the denial back with the request's own code and permissions, as Android would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        assertEquals(activity.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rationaleDialogAsksAgainOnOk() {
        // Set before the activity starts, so its start-up sees the rationale flag.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_location_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.permission_location_message), shadowOf(dialog).getMessage().toString());
        // While the dialog shows, no permission has been asked for yet.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the button click posted to the main looper before the request is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
