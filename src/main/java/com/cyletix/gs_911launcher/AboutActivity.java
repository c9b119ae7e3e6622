/*
 * Shows the app's name above its about text in one padded TextView that fills the screen.
 */
package com.cyletix.gs_911launcher;

import android.os.Bundle;
import android.widget.TextView;

import java.text.DateFormat;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setPadding(48, 48, 48, 48);
        // about_text is filled with the version name and the build date, formatted in the default
        // locale's date and time style.
        textView.setText(getString(R.string.app_name) + "\n" + getString(R.string.about_text,
                BuildConfig.VERSION_NAME, DateFormat.getDateTimeInstance().format(BuildConfig.BUILDDATE)));
        setContentView(textView);
    }
}
