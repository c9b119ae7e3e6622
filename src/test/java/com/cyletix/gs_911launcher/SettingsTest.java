/*
 * Each test opens SettingsActivity from the main screen's menu, builds it from the intent
 * MainActivity started, and reaches the preferences through the PreferenceFragment at the content
 * frame. Restarts are read from the started-intent queue, either with Phone.started, which drops
 * the intents it passes over, or through the main activity's shadow. The restarted activities are
 * then built by hand so their text can be checked.
 */
package com.cyletix.gs_911launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyletix.gs_911launcher.fragments.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.DateFormat;
import java.util.Locale;
import java.util.Set;

/** Settings, language and about, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsShowPreferencesAndAChangeRestartsBothScreens() {
        // The first opening stores the defaults, which restarts the main screen once.
        openSettings(Robolectric.setupActivity(MainActivity.class)).pause();
        // Builds the restarted main screen from the intent that storing the defaults started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Phone.started(MainActivity.class)).setup().get();
        // Exactly one restart was queued: none is left after it.
        assertNull(Phone.started(MainActivity.class));
        SettingsActivity settings = openSettings(main).get();
        PreferenceFragment fragment = fragment(settings);
        assertNotNull(fragment.findPreference(SettingsFragment.PREFERENCE_LANGUAGE));
        assertNotNull(fragment.findPreference(SettingsFragment.PREFERENCE_AUTO_CONNECT_ENABLED));
        // Clears what is queued so far, so the next two starts are the ones the change causes.
        shadowOf(main).clearNextStartedActivities();

        ((CheckBoxPreference) fragment.findPreference(SettingsFragment.PREFERENCE_BROWSER)).setChecked(false);

        // Unchecking the browser preference finishes both screens.
        assertTrue(settings.isFinishing() && main.isFinishing());
        // Each restart is read once, and comparing sets accepts either order.
        assertEquals(Set.of(SettingsActivity.class.getName(), MainActivity.class.getName()), Set.of(startedClass(main), startedClass(main)));

        // Neither the finished main screen nor a destroyed one restarts on a further change.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        ((CheckBoxPreference) fragment.findPreference(SettingsFragment.PREFERENCE_AUTO_CONNECT_ENABLED)).setChecked(true);
        assertNull(Phone.started(MainActivity.class));
    }

    @Test
    @Config(shadows = OpenDeviceTest.NoInternalBrowser.class)
    public void browserPreferenceIsAbsentWithoutInternalBrowser() {
        PreferenceFragment fragment = fragment(openSettings(Robolectric.setupActivity(MainActivity.class)).get());
        // With the build's internal browser off, the browser preference is left out.
        assertNull(fragment.findPreference(SettingsFragment.PREFERENCE_BROWSER));
    }

    @Test
    public void choosingFrenchShowsScreensInFrenchAfterRestart() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        SettingsActivity settings = openSettings(main).get();
        ListPreference language = (ListPreference) fragment(settings).findPreference(SettingsFragment.PREFERENCE_LANGUAGE);
        // Before the change the title is in English.
        assertEquals("Language", language.getTitle());

        // Setting the value fires the change, which restarts both screens in French.
        language.setValue("fr");

        // Phone.started drops the intents it passes over, so MainActivity's restart is taken
        // first.
        Intent restartMain = Phone.started(MainActivity.class);
        SettingsActivity newSettings = Robolectric.buildActivity(SettingsActivity.class, Phone.started(SettingsActivity.class)).setup().get();
        assertEquals("Langue", fragment(newSettings).findPreference(SettingsFragment.PREFERENCE_LANGUAGE).getTitle());
        MainActivity newMain = Robolectric.buildActivity(MainActivity.class, restartMain).setup().get();
        assertEquals("Appareil de démonstration", ((TextView) newMain.findViewById(R.id.DemoDeviceNameTextView)).getText().toString());
    }

    @Test
    public void deviceLanguageIsUsedWhenNoneIsStored() {
        Locale deviceLocale = Locale.getDefault();
        // The JVM default locale plays the device language here; finally restores it so later
        // tests keep theirs.
        Locale.setDefault(Locale.FRANCE);
        try {
            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            // Leaving Wi-Fi fills ConnectedTextView with the no_wifi text, here in French.
            Phone.leaveWifi();
            assertEquals("Pas de connexion Wi-Fi", ((TextView) main.findViewById(R.id.ConnectedTextView)).getText().toString());
        } finally {
            Locale.setDefault(deviceLocale);
        }
    }

    @Test
    public void aboutShowsNameVersionAndBuildDate() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.menu_about);
        // The about menu item starts AboutActivity, which is built here from that intent.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, Phone.started(AboutActivity.class)).setup().get();

        // AboutActivity's only view is the TextView it set as content.
        String text = ((TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
        assertTrue(text, text.startsWith(about.getString(R.string.app_name)));
        assertTrue(text, text.contains("1.2305.4"));
        // Only the date part is checked, so the time of day in the about text does not matter.
        assertTrue(text, text.contains(DateFormat.getDateInstance().format(BuildConfig.BUILDDATE)));
    }

    private static ActivityController<SettingsActivity> openSettings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        // The settings item starts SettingsActivity for a result, so its intent comes from the
        // for-result queue.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    private static String startedClass(MainActivity main) {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    private static PreferenceFragment fragment(SettingsActivity settings) {
        // SettingsActivity puts its fragment at the content frame on first creation.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }
}
