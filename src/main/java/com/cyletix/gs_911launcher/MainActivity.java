/*
 * Lists the devices found on the current Wi-Fi network and opens the chosen one's address in
 * WebActivity or an external browser, plus a demo entry. A WifiBroadcastReceiver, registered
 * between onResume and onPause, reports network changes through the WifiListener callbacks, and
 * the connection callbacks start a DeviceFinder on a background thread. The finder reports back
 * through DataListener: foundDevice adds devices unique by serial and rebuilds the rows, and
 * finishedSearching may start a countdown that taps the row of the last selected device when
 * auto-connect is enabled. Menu use, taps and selection cancel or block that countdown.
 */
package com.cyletix.gs_911launcher;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.cyletix.gs_911launcher.DataHandler.DataListener;
import com.cyletix.gs_911launcher.DataHandler.DeviceFinder;
import com.cyletix.gs_911launcher.DataHandler.LocateDevice;
import com.cyletix.gs_911launcher.DataHandler.Objects.Device;

import java.util.ArrayList;

public class MainActivity extends BaseActivity implements DataListener, View.OnClickListener, WifiListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Devices found in the current search, unique by serial; null until the first search or row
     * rebuild creates it, and only changed on the UI thread.
     */
    private ArrayList<Device> devices;

    /**
     * Row whose device serial equals the stored auto-connect serial, picked on each rebuild by
     * updateList and null when no row matches or auto-connect is off.
     */
    private LinearLayout autoConnectDeviceView = null;
    private boolean autoConnectDevice;
    /**
     * Set by menu use and device selection; the next onPause then turns auto-connect off and
     * clears this flag, so returning from the opened page does not start a countdown, and the
     * pause after that rereads the preference.
     */
    private boolean blockAutoConnect;
    /**
     * True only between HotspotConnected and the next other Wi-Fi callback; chooses the empty-list
     * message and hides the Wi-Fi settings button.
     */
    private boolean connectedHotspot = false;
    private CountDownTimer autoConnectTimer = null;

    private WifiBroadcastReceiver wifiBroadcastReceiver;
    /**
     * Keeps a second DeviceFinder from starting while one runs; cleared by finishedSearching,
     * selectDevice and setNoNetworksAvailable.
     */
    private boolean busySearching;
    private String currentSSID;

    private static final int RESULT_SETTINGS = 1;
    private static final int RESULT_WIFI_SETTINGS = 2;
    private static final int ACTIVITY_GET_FINE_LOCATION_PERMISSION = 2;

    private TextView connectedTextView;
    private TextView ssidTextView;
    private TextView searchingTextView;
    private LinearLayout devicesList;
    private ConstraintLayout noDevicesView;
    private TextView noDevicesTextView;
    private LinearLayout demoDeviceView;
    private Button wifiSettingsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.icon);

        connectedTextView = findViewById(R.id.ConnectedTextView);
        ssidTextView = findViewById(R.id.SSIDTextView);
        searchingTextView = findViewById(R.id.SearchingTextView);
        devicesList = findViewById(R.id.LocalDevicesList);
        noDevicesView = findViewById(R.id.NoDevicesView);
        noDevicesTextView = findViewById(R.id.NoDevicesTextView);
        demoDeviceView = findViewById(R.id.DemoDeviceView);
        wifiSettingsButton = findViewById(R.id.WifiSettingsButton);

        //Register a handler, so that it can be responded to when a user changes a preference
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Any preference change restarts this activity (see onSharedPreferenceChanged), except
        // the auto-connect serial written in selectDevice. Unregistered in onDestroy.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        //Check location permissions, and ask if needed
        checkAndAskFineLocationPermission();

        //Create a demo device
        Device demoDevice = new Device();
        demoDevice.setAddress(getString(R.string.demo_url));
        demoDevice.setSerial(getString(R.string.demo_device));
        demoDevice.setName(demoDevice.getSerial());

        //Assign to the demo view
        TextView textview = demoDeviceView.findViewById(R.id.DemoDeviceNameTextView);
        TextView ipaddresstextview = demoDeviceView.findViewById(R.id.DemoDeviceIDTextView);
        textview.setText(demoDevice.getSerial());
        ipaddresstextview.setText(getString(R.string.demo_description));
        // The tag carries the Device, so onClick treats the demo row like a found device; its id
        // is not LocateDeviceButton, so a click always selects it.
        demoDeviceView.setTag(demoDevice);

        //Handle the click of this view
        demoDeviceView.setOnClickListener(this);

        // The custom font is applied only from Android O, and a failure to load it is ignored,
        // leaving the default button typeface.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Typeface customFont = ResourcesCompat.getFont(getApplicationContext(), R.font.montserrat);
                wifiSettingsButton.setTypeface(customFont);
            }
            catch (Exception e) {
            }
        }

            //add handler for starting Android 10 wifi settings intent
            wifiSettingsButton.setOnClickListener((v) -> {
                //got to wifi page to choose new network
                Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
                startActivityForResult(panelIntent, RESULT_WIFI_SETTINGS);
            });

        // Auto-connect starts from the stored preference and unblocked; onPause refreshes it
        // later.
        autoConnectDevice = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefAutoConnectEnabled",false);
        blockAutoConnect = false;
    }

    @Override
    protected void onResume() {
        // super.onResume applies the saved language first; the receiver is registered on every
        // resume to pair with the unregister in onPause.
        super.onResume();
        startWifiListening();

    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so a destroyed instance gets no restart calls.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // The countdown is cancelled first so it cannot click a row after the screen is left.
        cancelAutoConnect();
        stopWifiListening();
        // Reads the preference again unless a block is pending; a pending block is consumed here,
        // turning auto-connect off until the next pause.
        if (!blockAutoConnect) {
            autoConnectDevice = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefAutoConnectEnabled", false);
        } else {
            blockAutoConnect = false;
            autoConnectDevice = false;
        }
    }
    //==============================================================================================|| WIFI
    private void setupWifiListener() {
        // Resets search state and wires the receiver's listener and context back to this activity,
        // which receives its Wi-Fi callbacks.
        busySearching = false;
        currentSSID = getString(R.string.no_ssid);

        wifiBroadcastReceiver = new WifiBroadcastReceiver();
        wifiBroadcastReceiver.wifiListener = this;
        wifiBroadcastReceiver.mContext = this;
    }

    private void startWifiListening() {
        // The receiver is built once and reused across resume and pause cycles.
        if (wifiBroadcastReceiver == null) {
            setupWifiListener();
        }

        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(wifiBroadcastReceiver,intentFilter);
    }

    private void stopWifiListening() {
        unregisterReceiver(wifiBroadcastReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu choice stops a running countdown and blocks auto-connect at the next pause.
        cancelAutoConnect();
        blockAutoConnect = true;
        int id = item.getItemId();

        if (id == R.id.menu_about) {
            startActivity(new Intent(this,AboutActivity.class));
        } else if (id == R.id.menu_refresh) {
            // Refresh reruns the search for the current SSID; if a search is still running, only
            // the searching label is shown again.
            initiateSearch(currentSSID);
        } else if (id == R.id.menu_settings) {
            //launch Settings activity to display preferences
            Intent i = new Intent(this, SettingsActivity.class);
            startActivityForResult(i, RESULT_SETTINGS);
        }

        // Every item, matched or not, is reported as handled.
        return true;
    }

    @Override
    public void foundDevice(final Device device) {
        // Called from the finder's thread, so the duplicate check and list change run on the UI
        // thread; a second reply with a serial already listed is dropped even if its address
        // differs.
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                boolean found = false;
                for (Device stored : devices) {
                    if (stored.getSerial().equals(device.getSerial())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    devices.add(device);
                    System.out.println("Added: " + device.getAddress() + " : " + device.getSerial());
                    updateList();
                }
            }
        });
    }

    @Override
    public void errorOccured(String error) {
        System.out.println("Error: " + error);
    }

    @Override
    public void finishedSearching() {
        // Shows the result and clears any running countdown, then starts a new one only when
        // auto-connect is on and the matched row still holds the stored serial.
        busySearching = false;
        setFinishedSearching(currentSSID);
        //Cancel any auto-start of device web page
        cancelAutoConnect();
        if (autoConnectDeviceView != null) {
            String autoConnectSerial = PreferenceManager.getDefaultSharedPreferences(this).getString("prefAutoConnectSerial",null);
            String currentSerial = ((Device)autoConnectDeviceView.getTag()).getSerial();
            if (autoConnectDevice && currentSerial.equals(autoConnectSerial)) {
                runOnUiThread(() -> {
                    int countDownTime = getResources().getInteger(R.integer.auto_connect_device_countdown_s);

                    // Counts down the configured number of seconds, ticking every 500 ms so the
                    // shown whole-second value updates on time.
                    autoConnectTimer = new CountDownTimer(countDownTime * 1000L, 500) {
                        @Override
                        public void onTick(long millisRemaining) {
                            runOnUiThread(() -> {
                                if (autoConnectDeviceView != null) {
                                    TextView textViewDeviceName = autoConnectDeviceView.findViewById(R.id.DeviceIDTextView);
                                    // Rounds the remaining time up to whole seconds: 2500 ms gives
                                    // 2499/1000+1 = 3s, 2000 ms gives 2s and 1 ms gives 1s.
                                    textViewDeviceName.setText(getString(R.string.connecting) + " " + String.valueOf((millisRemaining - 1) / 1000 + 1) +"s");
                                } else {
                                    // The row reference was cleared by a list rebuild, so the
                                    // countdown stops without clicking.
                                    cancel();
                                }
                            });
                        }

                        @Override
                        public void onFinish() {
                            // Clicking the row routes through onClick to selectDevice, the same
                            // path as a user tap; callOnClick is used where the API level has it.
                            if (autoConnectDeviceView != null) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                    autoConnectDeviceView.callOnClick();
                                } else {
                                    autoConnectDeviceView.performClick();
                                }
                            }
                        }
                    }.start();
                });
            }
        }
    }

    @Override
    public void locatedDevice() {
        System.out.println("Device should be vibrating");
    }

    @Override
    public void locateDevice(Device selectedDevice) {
        // Locating runs on a new thread with this activity as its listener.
        initiateLocate(selectedDevice.getAddress());
    }

    @Override
    public void selectDevice(Device selectedDevice) {
        // Clears the busy flag so a later search can start even if the current finder has not
        // reported finishing.
        busySearching = false;

        //Check parameters to see if an internal browser is desired
        boolean useBrowser = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefBrowser",true);
        boolean allowInternalBrowser = this.getResources().getBoolean(R.bool.allow_internal_browser);

        //Remember the selected device for auto-connect
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("prefAutoConnectSerial", selectedDevice.getSerial()).apply();
        // Blocks the countdown from firing again when the user comes back from the opened page.
        blockAutoConnect = true;

        // The internal WebActivity is used only when the prefBrowser preference (default true) and
        // the allow_internal_browser resource both allow it.
        if (useBrowser && allowInternalBrowser)
        {
            //go into details screen with intent
            Intent intent = new Intent();
            intent.putExtra("Serial", selectedDevice.getSerial());
            intent.putExtra("IPAddress", "/" + selectedDevice.getAddress());
            intent.setClass(this, WebActivity.class);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // A missing target activity shows a toast instead of crashing.
                Toast.makeText(this.getApplicationContext(), R.string.error_open_url, Toast.LENGTH_LONG).show();
            }

        } else {
            //launch external browser
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://" + selectedDevice.getAddress()));
            try {
                startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
                Toast.makeText(this.getApplicationContext(), R.string.error_open_url, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Any tap first cancels a countdown and restores the row's address text; the locate icon
        // and its row carry the same Device tag and are told apart by view id.
        cancelAutoConnect();
        Device selectedDevice = (Device)v.getTag();
        int selectedId = v.getId();
        if (selectedId == R.id.LocateDeviceButton) {
            locateDevice(selectedDevice);
        } else {
            selectDevice(selectedDevice);
        }
    }

    private void initiateLocate(String ipAddress) {
        LocateDevice locateDevice = new LocateDevice();
        locateDevice.setIpAddress(ipAddress);
        locateDevice.listener = this;

        new Thread(locateDevice).start();
    }

    private void initiateSearch(String ssid) {
        System.out.println("Starting search");
        // The SSID and searching label are updated even while busy, but a new finder starts only
        // when none is running.
        currentSSID = ssid;
        setSearching();
        cancelAutoConnect();

        if (!busySearching) {
            busySearching = true;
            // The old results are cleared and the rows rebuilt on the UI thread, where every
            // change to devices happens.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (devices == null) {
                        devices = new ArrayList<>();
                    }
                    devices.clear();
                    updateList();
                }
            });

            DeviceFinder deviceFinder = new DeviceFinder();
            deviceFinder.listener = this;

            System.out.println("Thread Starting");
            Thread thread = new Thread(deviceFinder);
            thread.start();
        }
    }

    private void updateList() {
        // Kept so the anonymous Runnable can pass the activity as the click listener; inside it,
        // this is the Runnable.
        final MainActivity that = this;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every call rebuilds all rows from devices, so row views and the auto-connect row
                // reference are replaced each time.
                if(devicesList.getChildCount() > 0)
                    devicesList.removeAllViews();

                if (devices == null) {
                    devices = new ArrayList<>();
                }

                String autoConnectSerial = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("prefAutoConnectSerial",null);
                // Reset before the loop, so a row matches only when the stored serial is still in
                // devices and auto-connect is on.
                autoConnectDeviceView = null;

                for (Device device : devices) {
                    LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated against the list for layout parameters but not attached, then added
                    // explicitly.
                    LinearLayout deviceLayout = (LinearLayout)inflater.inflate(R.layout.device_item, devicesList, false);
                    devicesList.addView(deviceLayout);

                    TextView textViewDeviceName = deviceLayout.findViewById(R.id.DeviceNameTextView);
                    TextView textViewDeviceIP = deviceLayout.findViewById(R.id.DeviceIDTextView);
                    ImageView imageViewLocateDevice = deviceLayout.findViewById(R.id.LocateDeviceButton);

                    textViewDeviceName.setText(device.getSerial());
                    textViewDeviceIP.setText(device.getAddress());

                    // Both the locate icon and the whole row carry the Device and share this
                    // activity as click listener.
                    imageViewLocateDevice.setTag(device);
                    imageViewLocateDevice.setOnClickListener(that);

                    deviceLayout.setTag(device);
                    deviceLayout.setOnClickListener(that);

                    if (autoConnectDevice && device.getSerial().equals(autoConnectSerial)) {
                        autoConnectDeviceView = deviceLayout;
                    }
                }
            }
        });
    }

    private void setNoNetworksAvailable(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Resets the SSID, busy flag and list together so the next connection starts a
                // fresh search.
                currentSSID = getString(R.string.no_ssid);
                busySearching = false;
                if (devices != null) {
                    devices.clear();
                }
                updateList();

                connectedTextView.setVisibility(View.VISIBLE);
                connectedTextView.setText(getString(R.string.no_wifi));

                ssidTextView.setVisibility(View.GONE);
                searchingTextView.setVisibility(View.GONE);

                // Hides the empty-list message, since the no-Wi-Fi label already explains the
                // empty list.
                noDevicesView.setVisibility(View.GONE);
            }
        });
    }

    private void setSearching() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectedTextView.setVisibility(View.GONE);
                ssidTextView.setVisibility(View.GONE);
                searchingTextView.setVisibility(View.VISIBLE);
                searchingTextView.setText(R.string.searching);

                noDevicesView.setVisibility(View.GONE);

                devicesList.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setFinishedSearching(String ssid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectedTextView.setVisibility(View.VISIBLE);
                ssidTextView.setVisibility(View.VISIBLE);
                ssidTextView.setText(" " + ssid);

                searchingTextView.setVisibility(View.GONE);

                // With no devices the list is hidden and the empty message chosen by
                // connectedHotspot is shown; a non-empty list keeps the state set by setSearching.
                if (devices.isEmpty()) {
                    devicesList.setVisibility(View.GONE);
                    noDevicesTextView.setText(connectedHotspot ? R.string.no_devices_hotspot : R.string.no_devices);
                    noDevicesView.setVisibility(View.VISIBLE);

                    // The settings button appears only from Android Q on a normal network;
                    // INVISIBLE keeps its layout space, unlike the GONE set on a hotspot.
                    if (!connectedHotspot && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        //offer the Android 10 wifi settings panel to choose another access point
                        wifiSettingsButton.setVisibility(View.VISIBLE);
                    } else {
                        wifiSettingsButton.setVisibility(View.INVISIBLE);
                    }

                }
            }
        });
    }

    /**
     * Runs on the UI thread, where the timer is created and the rows are built; restores the
     * device address that onTick replaced with the countdown.
     */
    private void cancelAutoConnect() {
        runOnUiThread(() -> {
            if (autoConnectTimer != null) {
                autoConnectTimer.cancel();
                autoConnectTimer = null;
            }
            if (autoConnectDeviceView != null) {
                TextView textViewDeviceName = autoConnectDeviceView.findViewById(R.id.DeviceIDTextView);
                textViewDeviceName.setText(((Device) autoConnectDeviceView.getTag()).getAddress());
            }
        });
    }

    //==============================================================================================|| Wifi Listener
    @Override
    public void WifiConnected(final String wifiSSID) {
        // The SSID label is made visible here but its text is set only when the search finishes.
        connectedHotspot = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectedTextView.setVisibility(View.VISIBLE);
                connectedTextView.setText(getString(R.string.connected_to));

                ssidTextView.setVisibility(View.VISIBLE);

                searchingTextView.setVisibility(View.GONE);

                initiateSearch(wifiSSID);
            }
        });
    }

    @Override
    public void WifiConnected() {
        // Without an SSID the label stays hidden and the search carries the no_ssid placeholder
        // text instead.
        connectedHotspot = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectedTextView.setVisibility(View.VISIBLE);
                connectedTextView.setText(getString(R.string.connected_to));

                ssidTextView.setVisibility(View.GONE);

                searchingTextView.setVisibility(View.GONE);

                initiateSearch(getString(R.string.no_ssid));
            }
        });
    }

    @Override
    public void HotspotConnected(final String wifiSSID) {
        // A hotspot hides the settings button and searches under the hotspot label when no SSID is
        // given.
        connectedHotspot = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wifiSettingsButton.setVisibility(View.GONE);

                connectedTextView.setVisibility(View.VISIBLE);
                connectedTextView.setText(getString(R.string.connected_to));

                ssidTextView.setVisibility(View.GONE);

                searchingTextView.setVisibility(View.GONE);

                initiateSearch(wifiSSID != null ? wifiSSID : getString(R.string.hotspot));
            }
        });

    }

    @Override
    public void WifiDisconnected() {
        // Losing Wi-Fi clears the hotspot flag and the whole list, and shows the no-Wi-Fi state.
        connectedHotspot = false;
        setNoNetworksAvailable();
    }
    //==============================================================================================||Permissions

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this request code is handled, and within it only the fine-location entry: a grant
        // is logged and a denial shows a toast.
        if (requestCode == ACTIVITY_GET_FINE_LOCATION_PERMISSION) {
            if (grantResults.length > 0)
            {
                for (int resultIndex = 0; resultIndex < grantResults.length ; resultIndex++) {
                    if (permissions[resultIndex].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (grantResults[resultIndex] == PackageManager.PERMISSION_GRANTED) {
                            Log.i("MainActivity","Permission Granted");
                        } else {
                            Toast.makeText(this,getApplicationContext().getString(R.string.permission_denied),Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    private boolean checkAndAskFineLocationPermission() {
        //Check permissions to enable Fine Location Access
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the permission is requested only after OK is
            // pressed in the explanation dialog; otherwise it is requested at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_location_title)
                        .setMessage(R.string.permission_location_message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        ACTIVITY_GET_FINE_LOCATION_PERMISSION);
                            }
                        });
                builder.show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        ACTIVITY_GET_FINE_LOCATION_PERMISSION);
            }
            // False means permission is not granted yet; the answer arrives later in
            // onRequestPermissionsResult.
            return false;
        }
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The serial stored on a device selection keeps this screen and its auto-connect block,
        // and a screen already finished by a restart starts no second copy.
        if (isFinishing() || "prefAutoConnectSerial".equals(key)) {
            return;
        }
        //Restart main activity
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }
}
