/*
 * Lets the user type a required comment and hands it to SendLogService, which does the upload in
 * the background. The activity and the service talk only through local broadcasts. The activity
 * starts the service with the comment as an extra. The service reports back with progress, done or
 * error actions, which the receiver turns into a progress dialog, a toast or an alert. The
 * receiver is registered in onCreate and unregistered in onDestroy, so updates keep arriving while
 * the activity is paused or stopped, and the progress dialog is state shared between the receiver
 * and onDestroy.
 */
package com.zalsavia.inetnowsync;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link SendLogActivity} shows a user interface for allowing the user
 * to send the application log file to iNet.
 */
public class SendLogActivity extends AppCompatActivity {
    private static final Logger LOG           = LoggerFactory.getLogger(SendLogActivity.class);
    private              ProgressDialog progressDialog;
    private              TextInputEditText commentsInput;

    /**
     * One receiver handles all three SendLogService actions, and each carries its text in the
     * message extra. A done broadcast closes the activity, while an error leaves it open so the
     * user can edit the comment and send again.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        private void showDoneMessage(String message) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            Toast.makeText(SendLogActivity.this, message, Toast.LENGTH_SHORT).show();
        }

        // Nulling the dialog after dismissing it means a later progress broadcast, for example
        // from a retry, builds a fresh dialog instead of reusing the dismissed one.
        private void showErrorMessage(String message) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            Utils.showAlert(SendLogActivity.this, getString(R.string.send_log_failed), message);
        }

        // The dialog is created lazily and reused, so successive progress broadcasts
        // (authenticating, gathering, sending) only change the text of one dialog that cannot be
        // cancelled.
        private void showProgress(String message) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(SendLogActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
            }

            progressDialog.show();
            progressDialog.setMessage(message);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            String message = intent.getStringExtra(SendLogService.extraMessage);
            if (intent.getAction().equals(SendLogService.actionProgress)) {
                showProgress(message);
            } else if (intent.getAction().equals(SendLogService.actionDone)) {
                showDoneMessage(message);
                finish();
            } else if (intent.getAction().equals(SendLogService.actionError)) {
                showErrorMessage(message);
            }
        }
    };

    /**
     * Checks for user-entered input and sends the log to iNet. An iNet "comment" is
     * required with the log uploaded.
     */
    private void sendLog() {
        // Reset errors
        commentsInput.setError(null);

        // With a single field, the cancel flag and the focus view are set only by the
        // empty-comment check below.
        boolean cancel = false;
        View focusView = null;

        // Check for non-empty comments
        String comments = commentsInput.getText().toString().trim();
        // Whitespace-only input such as "   " trims to an empty string and is rejected with a
        // field error instead of being sent.
        if (TextUtils.isEmpty(comments)) {
            commentsInput.setError(getString(R.string.error_field_required));
            focusView = commentsInput;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't send the log and focus the field with the error.
            focusView.requestFocus();
        } else {
            // Hide soft input keyboard before showing progress dialog
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden through whichever view holds focus; if no view has focus
            // there is nothing to hide, and the step is skipped.
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            commentsInput.clearFocus();

            // The trimmed comment travels as an extra, and the result comes back only through the
            // service's broadcasts, not through a return value.
            Intent intent = new Intent(this, SendLogService.class);
            intent.putExtra(SendLogService.extraComments, comments);
            startService(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_send_log);

        commentsInput = findViewById(R.id.comments);

        // Give focus to the comments field.
        commentsInput.requestFocus();

        // Register for broadcasts from SendLogService
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // One receiver instance is registered under three filters, so the single
        // unregisterReceiver call in onDestroy removes all of them.
        broadcastManager.registerReceiver(receiver, new IntentFilter(SendLogService.actionProgress));
        broadcastManager.registerReceiver(receiver, new IntentFilter(SendLogService.actionDone));
        broadcastManager.registerReceiver(receiver, new IntentFilter(SendLogService.actionError));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send_log, menu);
        // Relies on the send action being the menu's first item with an icon, and tints that icon
        // white.
        Drawable sendLogWhite = DrawableCompat.wrap(menu.getItem(0).getIcon());
        DrawableCompat.setTint(sendLogWhite, Color.WHITE);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LOG.debug("onDestroy");
        // Unregister for broadcasts
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        // A dialog still showing, for example when the activity is destroyed mid-upload, is
        // dismissed so that it does not outlive the activity's window.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The send action validates the comment and starts the upload; the call still falls
        // through to super for every item.
        if (item.getItemId()==R.id.menu_action_send_log) {
            sendLog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        LOG.debug("onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        LOG.debug("onStop");
        super.onStop();
    }

}
