/*
 * Shows the preference screen loaded from the settings XML and hides the browser preference when
 * the resource flag disallows the internal browser. While the fragment is resumed, any preference
 * change makes a hosting SettingsActivity restart.
 */
package com.cyletix.gs_911launcher.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.cyletix.gs_911launcher.R;
import com.cyletix.gs_911launcher.SettingsActivity;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private static final String TAG = "SettingsFragment";
    /**
     * These keys must match the preference keys in the loaded XML; PREFERENCE_BROWSER is looked up
     * by this key.
     */
    public static final String PREFERENCE_LANGUAGE = "prefLanguage";
    public static final String PREFERENCE_BROWSER = "prefBrowser";
    public static final String PREFERENCE_AUTO_CONNECT_ENABLED = "prefAutoConnectEnabled";
    public static final String PREFERENCE_AUTO_CONNECT_SERIAL = "prefAutoConnectSerial";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //Load the preferences specified by settings.xml
        addPreferencesFromResource(R.xml.settings);
        // The removal must follow addPreferencesFromResource, because the preference exists only
        // after loading.
        if(!getResources().getBoolean(R.bool.allow_internal_browser))
        {
            Preference preference = findPreference(PREFERENCE_BROWSER);
            getPreferenceScreen().removePreference(preference);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Set up a listener whenever a key changes
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Unregister the key change listener
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Every changed key restarts the activity, and a change made while the fragment is hosted
        // by another activity is ignored.
        if( getActivity() instanceof SettingsActivity )
        {
            ((SettingsActivity)getActivity()).restartSettingsActivity();
        }
    }
}
