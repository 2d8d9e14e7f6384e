/*
 * Screen shown when Google Play services are not usable as they are. It asks GoogleApiAvailability
 * for the current status code and puts that code's readable error string into the
 * google_play_services_attention message.
 */
package com.zalsavia.inetnowsync;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Says that Google Play services need the user's attention, with the reason they give.
 */
public class GooglePlayServicesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_play_services);

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // The status is checked afresh each time the screen is created, so the text matches the
        // device's state at that moment.
        String reason = apiAvailability.getErrorString(apiAvailability.isGooglePlayServicesAvailable(this));
        ((TextView) findViewById(R.id.google_play_services_text)).setText(
                getString(R.string.google_play_services_attention, reason));
    }
}
