/*
 * Collects a user id, password, server URL and two delay settings, then runs a background login.
 * The login authenticates, checks the server with a test upload, saves the settings and starts the
 * live service. attemptLogin starts at most one LoginTask at a time, tracked in currentLoginTask,
 * and the task clears that field when it completes or is cancelled. Pressing back, or cancelling
 * the progress dialog, cancels a running task. onCreate fills the fields from AppSettings and
 * hides the URL and delay fields outside the DEV and SQA environments. When the activity is opened
 * with the ".forced" extra, the Up button is hidden and a successful login starts MainActivity
 * before this activity finishes.
 */
package com.zalsavia.inetnowsync;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsavia.inetnowsync.inet.AccessToken;
import com.zalsavia.inetnowsync.inet.ApiError;
import com.zalsavia.inetnowsync.inet.ApiFactory;
import com.zalsavia.inetnowsync.inet.Instrument;
import com.zalsavia.inetnowsync.inet.InetCredentials;
import com.zalsavia.inetnowsync.inet.InetError;

import okhttp3.ResponseBody;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

public class LoginActivity extends android.support.v7.app.AppCompatActivity {
    private static final Logger logger = LoggerFactory.getLogger(LoginActivity.class);

    private TextInputEditText userIdInput;
    private TextInputEditText passwordInput;
    private TextInputEditText urlInput;
    private TextInputEditText noInstrumentIntervalInput;
    private TextInputEditText notificationDelayInput;
    /**
     * True when the launching intent carries the package-name-prefixed ".forced" extra, which
     * MainActivity adds when credentials are missing; it controls the Up button and what happens
     * after a successful login.
     */
    private boolean forced;

    /**
     * Non-null while a login is running; attemptLogin refuses to start another, and onPostExecute
     * or onCancelled sets it back to null.
     */
    private LoginTask currentLoginTask = null;

    /**
     * Parameters arrive in the order user id, password, URL, no-instrument interval, notification
     * delay. Progress values are dialog messages. The Boolean result is true only when
     * authentication, the test upload and both keystore writes succeed. error keeps an
     * authentication or API failure, and errorMessage keeps the text of a keystore failure.
     */
    private class LoginTask extends AsyncTask<String, String, Boolean> {
        private InetError error;
        private String errorMessage;
        private ProgressDialog progressDialog;

        LoginTask() {
            // The dialog is built here because attemptLogin constructs the task on the UI thread;
            // that way it already exists when onPreExecute configures and shows it.
            progressDialog = new ProgressDialog(LoginActivity.this);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.authenticating));
            // Cancelling the dialog, for example with the back key, cancels the task with
            // interruption, so AsyncTask calls onCancelled instead of onPostExecute.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // params[0] to params[2] become the user id, password and URL; the fourth constructor
            // argument is passed as null.
            InetCredentials credentials = new InetCredentials(params[0], params[1], params[2], null);
            String noInstrumentInterval = params[3];
            String notificationDelay = params[4];

            // The server URL is logged only outside PROD.
            if (App.getEnvironment() != App.Environment.PROD) {
                logger.info("AccessToken.authenticate, URL=" + credentials.getUrl());
            }
            // A non-null error from authenticate ends the task with false; a null error lets it go
            // on to the server check.
            error = AccessToken.authenticate(credentials);

            // Cancellation is checked after each blocking step. Once cancelled, AsyncTask discards
            // this false result and runs onCancelled.
            if (isCancelled()) return false;

            if (null != error)
                return false;

            // Runs on the background thread; onProgressUpdate then replaces the dialog message on
            // the UI thread.
            publishProgress(getString(R.string.connecting_to_inet_now));

            boolean canConnectToHost = false;
            // Uploading a newly constructed Instrument through an API built from the same
            // credentials checks that the server is reachable and accepts them.
            Call<ResponseBody> call = ApiFactory.createInetLogApi(credentials).uploadInstrument(new Instrument());
            try {
                long msStarted = SystemClock.elapsedRealtime();
                // execute() blocks this background thread until the response arrives.
                // elapsedRealtime is monotonic, so the measured time is unaffected by wall-clock
                // changes.
                Response<ResponseBody> response = call.execute();
                long msEnded = SystemClock.elapsedRealtime();
                long msElapsed = msEnded - msStarted;
                canConnectToHost = response.isSuccessful();
                logger.info("uploadInstrument call completed in " + msElapsed  + "ms. isSuccessful=" + canConnectToHost);
                // A non-2xx response, such as 401, is turned into an ApiError from that response
                // and ends the task with false.
                if (!canConnectToHost) {
                    error = ApiError.fromResponse(response);
                    return false;
                }
                logger.info("response isSuccessful=true, code=" + response.code() + ", message=" + response.message());
            }
            catch (IOException ex) {
                // Network failures such as a timeout land here. The exception is wrapped in an
                // ApiError, and onPostExecute chooses its message by whether error.getException()
                // is null.
                logger.error(ex.getClass().getSimpleName() + " calling getEquipment", ex);
                error = new ApiError(ex);
                return false;
            }

            if (isCancelled()) return false;

            publishProgress(getString(R.string.saving));

            if (isCancelled()) return false;

            // A keystore failure when storing the user id or password is kept in errorMessage; saving
            // continues, and the login then fails with that message.
            AppSettings appSettings = new AppSettings();

            try {
                appSettings.setUserId(credentials.getUserId());
            }
            catch (KeyStoreEncrypter.KeyStoreEncrypterException ex) {
                errorMessage = ex.toString();
            }
            try {
                appSettings.setPassword(credentials.getPassword());
            }
            catch (KeyStoreEncrypter.KeyStoreEncrypterException ex) {
                errorMessage = ex.toString();
            }
            // Reached only after a successful check, so the credentials-invalid flag is cleared
            // here.
            appSettings.setCredentialsInvalid(false);
            appSettings.setInetUrl(credentials.getUrl());
            // The delay fields are stored from their raw trimmed text; turning that text into
            // numbers happens inside AppSettings.
            appSettings.setNoInstrumentDelayFromString(noInstrumentInterval);
            appSettings.setNotifDelayFromString(notificationDelay);

            // The service is started with the credentials' access token even if a keystore write
            // failed; in that case the return value below still reports failure.
            LiveServiceStarter liveServiceStarter = new LiveServiceStarter(App.getContext());
            liveServiceStarter.startServiceWithToken(credentials.getAccessToken());

            return errorMessage == null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);

            // Only the first progress value is used; each publishProgress call here passes exactly
            // one string.
            progressDialog.setMessage(progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Cleared first, so a new attempt can start while the failure alert is showing.
            currentLoginTask = null;

            if (progressDialog.isShowing())
                progressDialog.dismiss();

            if (success) {
                // In the forced flow, MainActivity is started with CLEAR_TOP so that an existing
                // instance is brought to the top again instead of leaving this login screen
                // beneath it.
                if (forced) {
                    Intent i = new Intent(LoginActivity.this, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }

                finish();
                // finish() only schedules the end of the activity, so its context is still usable
                // for the toast.
                Toast.makeText(LoginActivity.this, R.string.login_successful, Toast.LENGTH_SHORT).show();
            }
            else {
                // The message is chosen in order of priority: the keystore text first, then, for
                // an API or auth error, connection failure when it carries an exception and
                // invalid credentials when it does not. The generic failure text remains only if
                // neither field is set.
                String errorMessage = LoginActivity.this.getString(R.string.login_in_failed);
                if (null != this.errorMessage) {
                    errorMessage = this.errorMessage;
                }
                else if (null != error) {
                    logger.warn(error.toString());
                    if (error.getException() != null)
                        errorMessage = getString(R.string.unable_to_connect_to_inet);
                    else
                        errorMessage = getString(R.string.invalid_resource_owner_credential);
                }

                Utils.showAlert(LoginActivity.this, getString(R.string.login_in_failed), errorMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Runs on the UI thread in place of onPostExecute; it does the same cleanup but shows
            // no alert.
            logger.info("Cancelling AuthenticationTask");
            currentLoginTask = null;
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    /**
     * Validates the inputs and starts a LoginTask unless one is already running. It runs from both
     * the button and the password field's editor action.
     */
    private void attemptLogin() {
        if (currentLoginTask != null)
            return;

        // Clears errors left from an earlier attempt so that only current problems are shown.
        userIdInput.setError(null);
        passwordInput.setError(null);

        boolean cancel = false;
        View focusView = null;

        String userId = userIdInput.getText().toString().trim();
        // The password is trimmed as well, so leading and trailing spaces never reach
        // authentication.
        String password = passwordInput.getText().toString().trim();
        String url = urlInput.getText().toString().trim();
        String noInstrumentInterval = noInstrumentIntervalInput.getText().toString().trim();
        String notificationDelay = notificationDelayInput.getText().toString().trim();

        // The password is checked before the user id so that the later check wins the focus. If
        // both are empty, focusView ends on the user id field, the topmost empty one.
        if (TextUtils.isEmpty(password)) {
            passwordInput.setError(getString(R.string.error_field_required));
            focusView = passwordInput;
            cancel = true;
        }

        if (TextUtils.isEmpty(userId)) {
            userIdInput.setError(getString(R.string.error_field_required));
            focusView = userIdInput;
            cancel = true;
        }

        if (cancel) {
            // focusView is non-null here because every path that sets cancel also sets it.
            focusView.requestFocus();
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            // When Utils.showRootWarning returns true, no login is started.
            if (Utils.showRootWarning(this)) {
                return;
            }

            currentLoginTask = new LoginTask();
            // The order of these arguments must match the params indices that doInBackground
            // reads.
            currentLoginTask.execute(userId, password, url, noInstrumentInterval, notificationDelay);
        }
    }

    @Override
    public void onBackPressed() {
        // Cancelling triggers the task's onCancelled, which dismisses the dialog and clears
        // currentLoginTask.
        if (currentLoginTask != null)
            currentLoginTask.cancel(true);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Intent i = getIntent();
        // Only the presence of the extra matters; its value is ignored.
        forced = i.hasExtra(getPackageName() + ".forced");

        getSupportActionBar().setDisplayHomeAsUpEnabled(!forced);

        userIdInput = findViewById(R.id.userid);
        passwordInput = findViewById(R.id.password);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Either the layout's custom login action id or the keyboard's Go action starts a
                // login; returning true consumes the event.
                if (id == R.id.login || id == EditorInfo.IME_ACTION_GO) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        // In DEV only, the password field gets a show/hide toggle.
        if (App.getEnvironment() == App.Environment.DEV) {
            TextInputLayout passwordLayout = findViewById(R.id.passwordLayout);
            passwordLayout.setPasswordVisibilityToggleEnabled(true);
        }

        Button logInButton = findViewById(R.id.log_in_button);
        logInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        urlInput = findViewById(R.id.inet_url);
        notificationDelayInput = findViewById(R.id.notification_delay);
        noInstrumentIntervalInput = findViewById(R.id.no_instrument_interval);

        AppSettings appSettings = new AppSettings();

        // If reading from the keystore fails, the field stays empty and a toast reports the
        // failure instead of aborting onCreate.
        String userId = "";
        try {
            userId = appSettings.getUserId();
        }
        catch (KeyStoreEncrypter.KeyStoreEncrypterException ex) {
            Toast.makeText(this, getString(R.string.error_reading_stored_userid), Toast.LENGTH_SHORT).show();
        }
        String password = "";
        try {
            password = appSettings.getPassword();
        }
        catch (KeyStoreEncrypter.KeyStoreEncrypterException ex) {
            Toast.makeText(this, getString(R.string.error_reading_stored_password), Toast.LENGTH_SHORT).show();
        }

        userIdInput.setText(userId);
        passwordInput.setText(password);
        urlInput.setText(appSettings.getInetUrl());
        // Numeric settings are shown as their decimal text, which attemptLogin later passes back
        // to AppSettings as strings.
        noInstrumentIntervalInput.setText(String.valueOf(appSettings.getNoInstrumentDelay()));
        notificationDelayInput.setText(String.valueOf(appSettings.getNotifDelay()));

        // Only DEV and SQA keep the URL and delay fields visible; every other environment hides
        // all three.
        if (App.getEnvironment() == App.Environment.DEV || App.getEnvironment() == App.Environment.SQA) {
        }
        else {
            urlInput.setVisibility(View.GONE);
            noInstrumentIntervalInput.setVisibility(View.GONE);
            notificationDelayInput.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        logger.info("onResume()");
    }
}
