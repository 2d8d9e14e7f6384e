/*
 * EULA screen whose accept button stores the acceptance in AppSettings and then closes the screen.
 * When the screen was opened with the forced extra, it first brings MainActivity back to the top.
 */
package com.zalsavia.inetnowsync;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the EULA. Accepting stores the acceptance; when MainActivity forced this screen, it is
 * opened again afterwards.
 */
public class LegalActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal);

        // Only the presence of the extra counts; its value is never read.
        final boolean forced = getIntent().hasExtra(getPackageName() + ".forced");
        findViewById(R.id.accept_button).setOnClickListener(view -> {
            new AppSettings().setEulaAccepted(true);
            if (forced) {
                Intent i = new Intent(this, MainActivity.class);
                // CLEAR_TOP reuses a MainActivity already in the task and closes the activities
                // above it, instead of stacking a new one.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
            finish();
        });
    }
}
