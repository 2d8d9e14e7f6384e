/*
 * Fills the about screen with the app name from resources and a version line. The version line is
 * formatted from the installed package's versionName and versionCode; if the package lookup fails,
 * the exception text is shown instead.
 */
package com.zalsavia.inetnowsync;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ((TextView) findViewById(R.id.about_app_name)).setText(R.string.app_name);
        try {
            // Flags 0 is enough, because only the basic version fields are read.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView) findViewById(R.id.about_version)).setText(
                    getString(R.string.about_version, info.versionName, info.versionCode));
        } catch (PackageManager.NameNotFoundException ex) {
            ((TextView) findViewById(R.id.about_version)).setText(ex.toString());
        }
    }
}
