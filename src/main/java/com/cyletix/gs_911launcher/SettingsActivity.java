package com.cyletix.gs_911launcher;

import android.content.Intent;
import android.os.Bundle;

import com.cyletix.gs_911launcher.fragments.SettingsFragment;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    /**
     * Starts the screen anew, so a changed preference shows at once; the language is applied
     * first, so the new screen is made in it.
     */
    public void restartSettingsActivity() {
        reloadLanguage();
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }
}
