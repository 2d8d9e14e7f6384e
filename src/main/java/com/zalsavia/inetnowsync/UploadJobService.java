/*
 * Uploads every instrument record that InstrumentStore lists as pending, as a scheduled background
 * job. scheduleUploadJob registers job 100 with a network requirement. When the system starts it,
 * onStartJob launches an UploadTask. Its doInBackground loads the pending IDs and the stored
 * credentials, uploads each instrument through uploadInstrument, records each outcome in
 * InstrumentStore and broadcasts the updated instrument. The finally block always calls
 * jobFinished, choosing whether to reschedule from an explicit decision, a fresh pending count or
 * the task's success and failure counters.
 */
package com.zalsavia.inetnowsync;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.zalsavia.inetnowsync.inet.AccessToken;
import com.zalsavia.inetnowsync.inet.ApiError;
import com.zalsavia.inetnowsync.inet.ApiFactory;
import com.zalsavia.inetnowsync.inet.AuthenticationError;
import com.zalsavia.inetnowsync.inet.InetCredentials;
import com.zalsavia.inetnowsync.inet.InetLogApi;
import com.zalsavia.inetnowsync.inet.Instrument;

import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadJobService extends JobService {

    private static final Logger logger = LoggerFactory.getLogger("com.zalsavia.inetnowsync.UploadJobService");

    /**
     * Read once when the class loads; it is stamped onto each instrument just before its upload.
     */
    private static final String androidId = Settings.Secure.getString(App.getContext().getContentResolver(),
            Settings.Secure.ANDROID_ID);

    @Override
    public void onCreate() {
        super.onCreate();
        logger.info("onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.info("onDestroy");
    }

    /**
     * Holds the task from the latest onStartJob so onStopJob can cancel it; a new task is created
     * on every start.
     */
    private UploadTask uploadTask;

    @Override
    public boolean onStartJob(JobParameters params) {
        logger.info("onStartJob");
        uploadTask = new UploadTask();
        uploadTask.execute(params);

        // Because this returns true, the scheduler keeps the job open until the task calls
        // jobFinished, which its finally block does on every path.
        return true;        // still working on job in background thread
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        logger.info("onStopJob");
        if (uploadTask != null) {
            // cancel(true) marks the task cancelled and may interrupt its thread; the upload loop
            // and the per-instrument loop only stop at their next isCancelled check.
            uploadTask.cancel(true);
        }
        return true;        // reschedule
    }

    private class UploadTask extends AsyncTask<JobParameters, Void, Void> {

        /**
         * successCount and failureCount feed the fallback stillPending calculation in
         * doInBackground's finally block.
         */
        int successCount = 0;
        int failureCount = 0;
        /**
         * Set by recordAuthError; it stops the instrument loop at its next check and suppresses
         * the pending recount.
         */
        boolean aborted = false;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void result) {

        }

        private void recordApiError(final Instrument instrument, final ApiError apiError) {
            // Errors caused by an exception are stored at levelLow and are not counted in
            // failureCount; only API errors without an exception reach levelHigh and are counted.
            final int level = apiError.getException() != null
                    ? Instrument.levelLow : Instrument.levelHigh;
            final String error = apiError.getException() != null
                    ? "EXCEPTION" : "API_ERROR";
            InstrumentStore.updateUpload(instrument, level, error, apiError.getStatusCode(), apiError.getReason());
            if (level == Instrument.levelHigh || level == Instrument.levelCritical) {
                failureCount++;
            }
        }

        private void recordAuthError(final Instrument instrument, final AuthenticationError authError) {
            // Exception-caused or recoverable auth errors get levelLow, all others levelHigh.
            // Either way the error is counted as a failure and aborts the remaining uploads.
            final int level = authError.getException() != null
                    ? Instrument.levelLow
                    : authError.isRecoverable()
                    ? Instrument.levelLow
                    : Instrument.levelHigh;
            final String error = authError.getException() != null
                    ? "EXCEPTION" : "AUTH_ERROR";
            InstrumentStore.updateUpload(instrument, level, error, authError.getError(), authError.getErrorDescription());
            failureCount++;
            aborted = true;
        }

        private void recordSuccess(final Instrument instrument, final retrofit2.Response<ResponseBody> response) {
            // A success is stored at levelMedium with no error text, using the HTTP status code
            // and message.
            InstrumentStore.updateUpload(instrument, Instrument.levelMedium, null, String.valueOf(response.code()), response.message());
            successCount++;
        }

        /**
         * Uploads an instrument, refreshing the access token once if the server reports it as expired.
         * Returns the successful response, an AuthenticationError or an ApiError, or null if cancelled.
         */
        private Object uploadInstrument(final Instrument instrument, final InetCredentials credentials) throws Exception {

            // The token is checked once before any attempt; a failure is returned unchanged for
            // the caller to record as an auth error.
            final AuthenticationError authError = AccessToken.ensureValidToken(credentials);
            if (authError != null) {
                logger.error("AccessToken.authenticateOrPredictRefresh FAILURE - " + authError);
                return authError;
            }

            // Allows one token refresh per instrument: the first 401 refreshes and loops again,
            // and a second 401 returns the ApiError.
            int authRetryCount = 0;
            while (!isCancelled()) {
                // The client is rebuilt from credentials on every pass, so a retry after
                // refreshToken uses the credentials as they stand after the refresh.
                final InetLogApi api = ApiFactory.createInetLogApi(credentials);
                logger.info(String.format(Locale.US, "Calling uploadInstrument (sn=%s,id=%d)...",
                        instrument.getSn(), instrument.getId()));
                retrofit2.Call<ResponseBody> call = api.uploadInstrument(instrument);
                retrofit2.Response<ResponseBody> response;
                long start = SystemClock.elapsedRealtime();
                try {
                    // A synchronous call, allowed here because this runs on the AsyncTask worker
                    // thread.
                    response = call.execute();
                    long stop = SystemClock.elapsedRealtime();
                    boolean isSuccessful = response.isSuccessful();
                    logger.info("uploadInstrument call completed in " + (stop - start) + "ms. isSuccessful=" + isSuccessful);
                    if (isSuccessful) {
                        logger.info("uploadInstrument SUCCESS: Code=" + response.code() + ", Message=" + response.message());
                        return response;
                    } else {
                        final ApiError apiError = ApiError.fromResponse(response);
                        logger.error("uploadInstrument ERROR: " + apiError.toString());
                        if (apiError.isUnauthorized()) {
                            if (++authRetryCount == 1) {
                                logger.info("Server says token is expired.");
                                AuthenticationError authErrorAfterRefresh = AccessToken.refreshToken(credentials);
                                if (authErrorAfterRefresh != null) {
                                    logger.error("AccessToken.refresh FAILURE - " + authErrorAfterRefresh);
                                    return authErrorAfterRefresh;
                                } else {
                                    logger.info("AccessToken.refresh successful. Need to retry upload.");
                                    // Refresh was successful, so continue to retry upload with new access token
                                    continue;
                                }
                            } else {
                                logger.info("Server says token is still expired, even after a retry.");
                            }
                        }
                        return apiError;
                    }
                } catch (Exception ex) {
                    logger.error("uploadInstrument EXCEPTION: " + ex);
                    // Any failure of the call is wrapped as an exception ApiError, which
                    // recordApiError stores at levelLow without counting a failure.
                    return new ApiError(ex);
                }
            }

            // Reached only when the task is cancelled before an attempt; the caller treats null as
            // a signal to stop the loop.
            return null;
        }

        /**
         * A user ID or password that cannot be decrypted becomes an empty string, which
         * doInBackground then rejects as missing.
         */
        private InetCredentials loadCredentials() {

            final AppSettings appSettings = new AppSettings();
            final InetCredentials credentials;
            String inetId, password;

            try {
                inetId = appSettings.getUserId();
            } catch (KeyStoreEncrypter.KeyStoreEncrypterException ex) {
                inetId = "";
            }

            try {
                password = appSettings.getPassword();
            } catch (KeyStoreEncrypter.KeyStoreEncrypterException ex) {
                password = "";
            }

            credentials = new InetCredentials(inetId, password, appSettings.getInetUrl(), null);

            return credentials;
        }


        @Override
        protected Void doInBackground(JobParameters... params) {
            final JobParameters jobParams = params[0];
            // A null reschedule means no decision yet, and a null pendingCount means the store was
            // not recounted; the finally block checks them in that order.
            Boolean reschedule = null;
            Integer pendingCount = null;
            List<Long> pendingIdList = new ArrayList<Long>();

            try {

                AppSettings appSettings = new AppSettings();
                // This only records a decision not to reschedule; execution continues, and a later
                // abort or cancellation can overwrite it with true.
                if (!appSettings.isEulaAccepted()) {
                    logger.info("EULA not accepted");
                    reschedule = false;
                }

                InstrumentStore.initialize();
                // If an earlier step throws, pendingIdList stays the empty list, so the fallback
                // computes stillPending as 0.
                pendingIdList = InstrumentStore.getPendingUploadIds();
                logger.info("getPendingInstruments returned " + pendingIdList.size());

                if (pendingIdList.size() == 0) {
                    reschedule = false;

                } else {

                    final InetCredentials credentials = loadCredentials();
                    if (TextUtils.isEmpty(credentials.getUserId()) || TextUtils.isEmpty(credentials.getPassword())) {
                        logger.error("Missing user ID or password.");
                        reschedule = false;

                    } else {

                        for (long instrumentId : pendingIdList) {

                            // An auth error on one instrument is seen here before the next one, so
                            // the rest are left pending and the job is rescheduled.
                            if (aborted) {
                                logger.info("aborted flag is true");
                                reschedule = true;
                                break;
                            }

                            if (isCancelled()) {
                                logger.info("isCancelled is true");
                                reschedule = true;
                                break;
                            }

                            Instrument i = InstrumentStore.getInstrument(instrumentId);
                            if (i == null) {
                                logger.warn("Unable to load instrument for ID " + instrumentId);

                            } else {

                                i.setDevice(androidId);
                                Object response = uploadInstrument(i, credentials);
                                // After this break, aborted is still false, so the pending count
                                // is recounted from the store and decides rescheduling.
                                if (response == null) {
                                    logger.info("uploadInstrument returned null, isCancelled=" + isCancelled());
                                    break;

                                } else if (response instanceof retrofit2.Response) {
                                    retrofit2.Response<ResponseBody> apiResponse = (retrofit2.Response<ResponseBody>) response;
                                    recordSuccess(i, apiResponse);

                                } else if (response instanceof AuthenticationError) {
                                    recordAuthError(i, (AuthenticationError) response);

                                } else {
                                    ApiError apiError = (ApiError) response;
                                    recordApiError(i, apiError);
                                }

                                // Sent after each instrument that was loaded, whatever the upload
                                // outcome.
                                sendBroadcast(i.buildUpdatedIntent());
                            }
                        }

                        if (!aborted) {
                            // Recounted from the store rather than the counters, so the decision
                            // reflects what InstrumentStore still treats as pending after this
                            // run's updates.
                            pendingCount = InstrumentStore.getPendingUploadIds().size();
                        }
                    }
                }

            } catch (Exception ex) {
                logger.error("EXCEPTION", ex);
                // An exception forces a reschedule only when the task was cancelled; otherwise the
                // finally block falls back to the counters.
                if (isCancelled()) {
                    logger.info("isCancelled is true");
                    reschedule = true;
                }

            } finally {
                if (reschedule != null) {
                    logger.info(String.format(Locale.US, "needsReschedule=%b, isCancelled=%b, aborted=%b", reschedule, isCancelled(), aborted));
                    UploadJobService.this.jobFinished(jobParams, reschedule);

                } else if (pendingCount != null) {
                    reschedule = pendingCount > 0;
                    logger.info(String.format(Locale.US, "finally reschedule=%b, pendingCount=%d, isCancelled=%b, aborted=%b",
                            reschedule, pendingCount, isCancelled(), aborted));
                    UploadJobService.this.jobFinished(jobParams, reschedule);

                } else {
                    // Used when no decision or recount was made. For example, with 4 pending, 1
                    // success, 1 counted failure and then an exception, stillPending is 4 - 1 - 1
                    // = 2, so the job is rescheduled.
                    int stillPending = pendingIdList.size() - successCount - failureCount;
                    reschedule = stillPending > 0;
                    logger.info(String.format(Locale.US, "finally reschedule=%b, stillPending=%d, isCancelled=%b, aborted=%b",
                            reschedule, stillPending, isCancelled(), aborted));
                    UploadJobService.this.jobFinished(jobParams, reschedule);
                }
            }

            return null;
        }

    }

    /**
     * Schedules job 100 to upload the pending rows once a network is there. Does nothing while
     * the job is already pending.
     */
    static void scheduleUploadJob() {
        JobScheduler jobScheduler = (JobScheduler) App.getContext().getSystemService(JOB_SCHEDULER_SERVICE);
        // Checking for a pending job with the same ID keeps repeated calls from replacing a job
        // that is already waiting.
        if (jobScheduler.getPendingJob(100) != null) {
            logger.info("Upload job already pending.");
            return;
        }

        JobInfo.Builder builder = new JobInfo.Builder(
                100,
                new ComponentName(App.getContext().getPackageName(),
                        UploadJobService.class.getName()));
        // NETWORK_TYPE_ANY makes the scheduler hold the job until some network connection is
        // available.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        int result = jobScheduler.schedule(builder.build());

        // The schedule result is only logged; a failure is not retried here.
        logger.info("JobScheduler.Schedule=" + (result == JobScheduler.RESULT_SUCCESS ? "RESULT_SUCCESS" : "RESULT_FAILURE"));
    }
}
