/*
 * Applies the language stored under "prefLanguage" to this activity's resources on every resume,
 * falling back to the device's default language when nothing is stored; subclasses such as
 * MainActivity inherit this through onResume.
 */
package com.cyletix.gs_911launcher;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        // Runs before super.onResume, so the locale is set before a subclass's own resume work
        // reads any strings.
        reloadLanguage();
        super.onResume();
    }

    public void reloadLanguage(){
        Log.i("BaseActivity","Reloading languages...");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String newPrefLanguage = sharedPreferences.getString("prefLanguage", Locale.getDefault().getLanguage());

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

            conf.locale = new Locale(newPrefLanguage.toLowerCase());
            res.updateConfiguration(conf, dm);
    }

}
