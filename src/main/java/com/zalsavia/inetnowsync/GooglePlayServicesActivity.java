package com.zalsavia.inetnowsync;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Says that Google Play services need the user's attention, with the reason they give.
 */
public class GooglePlayServicesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_play_services);

        c.a.a.a.c.c_2 apiAvailability = c.a.a.a.c.c_2.n();
        String reason = apiAvailability.b(apiAvailability.c(this));
        ((TextView) findViewById(R.id.google_play_services_text)).setText(
                getString(R.string.google_play_services_attention, reason));
    }
}
