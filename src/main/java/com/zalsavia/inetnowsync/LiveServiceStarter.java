/*
 * Reads the stored settings and decrypted credentials, then starts LiveService with a settings
 * intent. Before starting it checks, in order, that the service is enabled, that the root check
 * passes, and that the user id, password and URL are all non-empty. It returns -1 when a check
 * fails and nothing is started, 0 when the service is already running and no token was given, and
 * 1 once the intent is sent. When the service is already running and a token is given, the same
 * start call delivers the token and fresh settings to the running instance.
 */
package com.zalsavia.inetnowsync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalsavia.inetnowsync.inet.AccessToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the live service with the stored settings.
 */
class LiveServiceStarter {
    private static final Logger log = LoggerFactory.getLogger(LiveServiceStarter.class.getName());

    private Context context;
    private Intent serviceIntent;

    LiveServiceStarter(Context context) {
        this.context = context;
    }

    /**
     * With a null token, an already running service is left untouched.
     */
    int startServiceWithoutToken() {
        return startServiceWithToken(null);
    }

    int startServiceWithToken(AccessToken accessToken) {
        AppSettings appSettings = new AppSettings();

        // Each failed check returns -1 at once, so later checks, including the root scan, run only
        // when earlier ones pass.
        if(!appSettings.isServiceEnabled()){
            log.info("isLiveServiceEnabled is false.");
            return -1;
        }

        // check if app is running on a rooted device
        if (RootDetector.isDeviceRooted(context)) {
            log.warn("root detected.");
            return -1;
        }

        // check if service is already running
        if(Utils.isServiceRunning(context, LiveService.class)) {
            // A non-null token falls through to the intent below, so the running service receives
            // it. Without a token there is nothing new to send.
            if (accessToken != null) {
                log.info("Sending token to already running service.");
            } else {
                log.info("service is already running.");
                return 0;
            }
        } else {
            log.info("No running service found.");
        }

        String userId = "";
        String password = "";
        try {
            // A KeyStoreEncrypterException is swallowed and leaves userId empty, so the check
            // below returns -1 instead of throwing. The password is handled the same way.
            userId = appSettings.getUserId();
        } catch (KeyStoreEncrypter.KeyStoreEncrypterException kse){}

        if(TextUtils.isEmpty(userId)) {
            log.info(String.format("startService doing nothing due to missing %s.", "inetUserId"));
            return -1;
        }

        try {
            password = appSettings.getPassword();
        } catch (KeyStoreEncrypter.KeyStoreEncrypterException kse){}

        if(TextUtils.isEmpty(password)) {
            log.info(String.format("startService doing nothing due to missing %s.", "inetPassword"));
            return -1;
        }

        String inetUrl = appSettings.getInetUrl();
        if (TextUtils.isEmpty(inetUrl)) {
            log.info(String.format("startService doing nothing due to missing %s.", "URL"));
            return -1;
        }

        boolean credentialsInvalid = appSettings.isCredentialsInvalid();

        int noInstrumentDelay = appSettings.getNoInstrumentDelay();
        log.info("noInstrumentDelay=" + noInstrumentDelay);

        int notificationDelay = appSettings.getNotifDelay();
        log.info("notificationDelay=" + notificationDelay);

        if(serviceIntent != null) {
            context.stopService(serviceIntent);
        }

        Intent intent = new Intent(context, LiveService.class);
        intent.setAction(LiveService.SETTINGS_ACTION);
        Bundle bundle = new Bundle();
        bundle.putString("inet_userid", userId);
        bundle.putString("inet_password", password);
        bundle.putString("inet_url", inetUrl);
        bundle.putBoolean("inet_credentials_invalid", credentialsInvalid);
        bundle.putInt("no_instrument_delay", noInstrumentDelay);
        bundle.putInt("notif_delay", notificationDelay);
        // The token may be null, in which case the extra is stored with a null value.
        bundle.putParcelable(LiveService.ACCESS_TOKEN_EXTRA, accessToken);
        intent.putExtras(bundle);

        context.startService(intent);

        return 1;
    }
}
