/*
 * Runs the log upload on the IntentService worker thread and reports each stage as a local
 * broadcast that SendLogActivity listens for. For each intent it authenticates with the stored
 * iNet credentials and zips the matching log files into one entry. It then posts the user's
 * comment to get a storage location and uploads the zip to that location. The stages run strictly
 * in order, and each failure broadcasts an error and returns, so at most one done or error action
 * is sent per request. A partial wake lock built in onCreate is held around each request and
 * released in a finally block.
 */
package com.zalsavia.inetnowsync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.zalsavia.inetnowsync.inet.AccessToken;
import com.zalsavia.inetnowsync.inet.ApiError;
import com.zalsavia.inetnowsync.inet.ApiFactory;
import com.zalsavia.inetnowsync.inet.AuthenticationError;
import com.zalsavia.inetnowsync.inet.Comment;
import com.zalsavia.inetnowsync.inet.InetCredentials;
import com.zalsavia.inetnowsync.inet.InetLogApi;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendLogService extends IntentService {
    private static final Logger LOG = LoggerFactory.getLogger(SendLogService.class);

    /**
     * The action and extra names are prefixed with the fully qualified class name to keep them
     * distinct. The activity uses these same constants both to register its filters and to read
     * the message extra.
     */
    static final String actionProgress = SendLogService.class.getName() + ".ACTION_PROGRESS";
    static final String actionDone     = SendLogService.class.getName() + ".ACTION_DONE";
    static final String actionError    = SendLogService.class.getName() + ".ACTION_ERROR";
    static final String extraComments  = SendLogService.class.getName() + ".COMMENTS";
    static final String extraMessage   = SendLogService.class.getName() + ".MESSAGE";

    /**
     * The wake lock is created once per service instance in onCreate, then acquired and released
     * around each handled intent.
     */
    private PowerManager.WakeLock wakeLock;

    public SendLogService() {
        super("SendLogService");
    }

    /** Logs the message and broadcasts it to any registered listeners. */
    private void broadcastMessage(String action, String message) {
        LOG.info(action + " - " + message);
        Intent intent = new Intent(action)
                .putExtra(extraMessage, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Returns the zipped logs as bytes. It returns null only after it has already broadcast an
     * error, so the caller just stops on null without sending a second one.
     */
    private byte[] gatherLogZip() {
        final String filePath = getFilesDir().getPath();
        LOG.debug(String.format(Locale.US, "getFilesDir.getPath=\"%s\"", filePath));

        // Only entries in the app's files directory whose names start with logfile and end with
        // .txt are picked up.
        File[] filesList = new File(filePath).listFiles((dir, filename) -> filename.startsWith("logfile") && filename.endsWith(".txt"));

        // Sort them: directories first, then by name.
        Arrays.sort(filesList, (a, b) -> {
            if (a.isDirectory() && !b.isDirectory()) {
                return -1;
            } else if (!a.isDirectory() && b.isDirectory()) {
                return 1;
            } else {
                // File.compareTo compares path names as strings, so logfile10.txt sorts before
                // logfile2.txt, and the files are concatenated in that order.
                return a.compareTo(b);
            }
        });
        LOG.info(String.format(Locale.US, "%d log files found.", filesList.length));

        byte[] buf = new byte[1024];
        int len;
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream(); ZipOutputStream zos = new ZipOutputStream(baos)) {
            // The entry name uses a UTC timestamp in yyyy-MM-dd_HHmmss form, so it does not depend
            // on the device's time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String dateStr = dateFormat.format(new Date());
            String filename = String.format("log_%s.txt", dateStr);

            // A single entry holds every file's contents back to back, so the zip contains one
            // text file rather than one entry per log file.
            ZipEntry ze = new ZipEntry(filename);
            zos.putNextEntry(ze);
            // Write the log files in order, one stream for all files.
            for (File file : filesList) {
                // A directory whose name happens to match the filter is skipped rather than read.
                if (file.isDirectory()) continue;

                LOG.info(String.format(Locale.US, "Reading file \"%s\", size=%d", file.getName(), file.length()));
                try (FileInputStream in = new FileInputStream(file)) {
                    while ((len = in.read(buf)) != -1) {
                        zos.write(buf, 0, len);
                    }
                } catch (Exception e) {
                    // A read failure on any file aborts the whole zip: the error is broadcast
                    // here, and the null return makes onHandleIntent stop.
                    LOG.error("Exception reading file " + file.getName(), e);
                    broadcastMessage(actionError, e.toString());
                    zos.close();
                    return null;
                }
            }
            zos.closeEntry();
            // Logged after closeEntry because that is when the entry's size and compressed size
            // are filled in.
            LOG.info(String.format(Locale.US, "ZipEntry: size=%d, compressedSize=%d", ze.getSize(), ze.getCompressedSize()));

            // Close to flush and complete writing.
            zos.close();

            // The bytes are read only after the zip stream is closed, so the zip's central
            // directory is included in the result.
            return baos.toByteArray();
        } catch (Exception e) {
            LOG.error("ZipOutputStream", e);
            broadcastMessage(actionError, e.toString());
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LOG.info("onCreate");
        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may turn off during the
        // blocking network calls.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LOG.debug("onHandleIntent");
        // A null intent returns before the wake lock is acquired, so the finally block below never
        // runs for it.
        if (intent == null) return;

        try {
            wakeLock.acquire();

            broadcastMessage(actionProgress, getString(R.string.authenticating));
            ApiError lastError = null;

            // Authenticate
            AppSettings settings = new AppSettings();
            String userId;
            // A key-store decryption failure falls back to an empty user ID or password instead of
            // aborting, which leaves authenticate to decide the outcome.
            try {
                userId = settings.getUserId();
            } catch (KeyStoreEncrypter.KeyStoreEncrypterException e) {
                userId = "";
            }
            String password;
            try {
                password = settings.getPassword();
            } catch (KeyStoreEncrypter.KeyStoreEncrypterException e) {
                password = "";
            }
            InetCredentials credentials = new InetCredentials(userId, password, settings.getInetUrl(), null);

            // onHandleIntent() is called in a worker thread, so the blocking
            // authentication call can be made here.
            final AuthenticationError authError = AccessToken.authenticate(credentials);
            // An error that carries an exception is reported as a connection problem; one without
            // an exception is reported as rejected credentials.
            if (authError != null) {
                LOG.error(authError.describe(this));
                if (authError.getException() != null) {
                    broadcastMessage(actionError, getString(R.string.unable_to_connect_to_inet));
                } else {
                    broadcastMessage(actionError, getString(R.string.invalid_inet_credentials));
                }
                return;
            }

            //
            // Gather and zip all log files
            //
            broadcastMessage(actionProgress, getString(R.string.gathering_log));
            // The comment is read only after authentication succeeds, and it becomes the body of
            // the first of the two upload calls.
            final String comments = intent.getStringExtra(extraComments);
            Utils.logDeviceInfo();
            byte[] logZip = gatherLogZip();
            if (logZip == null) return;

            broadcastMessage(actionProgress, getString(R.string.sending_log));

            //
            // Send the comments and get the iNet storage location for the log
            //
            InetLogApi logApi = ApiFactory.createLogApi(credentials, 60L);
            retrofit2.Call<ResponseBody> cLog = logApi.uploadLogComments(new Comment(comments));
            String location = null;
            try {
                LOG.info("Calling uploadLogComments...");
                long t0 = SystemClock.elapsedRealtime();
                // This call blocks until the server answers and is timed with elapsedRealtime,
                // which wall-clock changes do not affect.
                retrofit2.Response blobResponse = cLog.execute();
                long t1 = SystemClock.elapsedRealtime() - t0;
                boolean isSuccessful = blobResponse.isSuccessful();
                LOG.info("uploadLogComments call completed in " + t1 + "ms. isSuccessful=" + isSuccessful);
                if (isSuccessful) {
                    // Only 201 counts as success at this stage; any other 2xx code, for example
                    // 200, is broadcast as an error with that code and ends the request.
                    if (blobResponse.code()!=201) {
                        broadcastMessage(actionError, getString(R.string.error) + " " + blobResponse.code());
                        return;
                    }
                    LOG.info("response isSuccessful=" + blobResponse.isSuccessful() +
                            ", code=" + blobResponse.code() + ", message=" + blobResponse.message());
                    // The first Location header is used as the storage URL for the zip; without
                    // one, location stays null and is reported below.
                    List<String> locationValues = blobResponse.headers().values("Location");
                    if (locationValues.size() > 0) {
                        location = locationValues.get(0);
                    } // else location will be "null" here, which is an error
                } else {
                    // Non-2xx responses and exceptions both set lastError and lead to the same
                    // connection message below.
                    lastError = ApiError.fromResponse(blobResponse);
                }
            } catch (Exception e) {
                lastError = new ApiError(e);
                LOG.error("EXCEPTION", lastError);
            }
            if (lastError != null) {
                broadcastMessage(actionError, getString(R.string.unable_to_connect_to_inet));
                return;
            }
            if (location == null) {
                broadcastMessage(actionError, "No \"Location\" URL returned by iNet.");
                return;
            }

            //
            // Upload the zipped log data to iNet
            //
            retrofit2.Call<ResponseBody> cBody = logApi.uploadLog(location, RequestBody.create(MediaType.parse("application/octet-stream"), logZip));
            try {
                LOG.info("Calling uploadLog...");
                long t0 = SystemClock.elapsedRealtime();
                // This stage posts the zip bytes as application/octet-stream to the location
                // returned by the comment call.
                retrofit2.Response blobResponse = cBody.execute();
                LOG.info("uploadLog call completed in " + (SystemClock.elapsedRealtime() - t0) + "ms. isSuccessful=" + blobResponse.isSuccessful());
                if (blobResponse.isSuccessful()) {
                    // This stage expects exactly 204; a 200 or 201 would be broadcast as an error
                    // with its code.
                    if (blobResponse.code()!=204) {
                        broadcastMessage(actionError, getString(R.string.error) + " " + blobResponse.code());
                        return;
                    }
                } else {
                    lastError = ApiError.fromResponse(blobResponse);
                }
            } catch (Exception e) {
                lastError = new ApiError(e);
                LOG.error("EXCEPTION", lastError);
            }
            if (lastError != null) {
                LOG.error(lastError.describe(this));
                broadcastMessage(actionError, getString(R.string.unable_to_connect_to_inet));
                return;
            }

            // Reached only when both calls succeeded, and the activity closes itself when it
            // receives this action.
            broadcastMessage(actionDone, getString(R.string.log_sent));
        } finally {
            // Runs on every return path above, so the lock taken for this request is released
            // before the next intent is handled.
            wakeLock.release();
        }
    }

}
