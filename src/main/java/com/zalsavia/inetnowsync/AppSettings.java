/*
 * Wraps one PreferenceStore and exposes typed getters and setters for the portal address,
 * credentials, delays and flags. The user id and password are stored encrypted by
 * KeyStoreEncrypter and decrypted on read. An empty stored value is returned without touching the
 * key store. App.getEnvironment decides what can be changed: the service switch only in DEV, the
 * URL and both delays in DEV and SQA, while other builds get fixed values.
 */
package com.zalsavia.inetnowsync;

import android.text.TextUtils;

import com.zalsavia.inetnowsync.multi_preferences.PreferenceStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AppSettings {
    private static final Logger LOG = LoggerFactory.getLogger("com.zalsavia.inetnowsync.AppSettings");
    private PreferenceStore prefs;

    AppSettings() {
        prefs = new PreferenceStore("com.zalsavia.inetnowsync", App.getContext());
    }

    void setLiveServiceEnabled(boolean val) {
        // Prevent any unintentional app with enabled service
        if (App.getEnvironment() != App.Environment.DEV) {
            // Outside DEV the call only logs, and isServiceEnabled reports true whatever is
            // stored.
            LOG.warn("enableLiveService ignored due to non-DEV build.");
            return;
        }

        prefs.putBoolean("service_enabled", val);
    }

    String getPassword()
            throws KeyStoreEncrypter.KeyStoreEncrypterException {
        String password = prefs.getString("inet_password", "");

        // An empty stored value means no password; it is returned without creating a
        // KeyStoreEncrypter.
        if (TextUtils.isEmpty(password)) {
            return password;
        }

        return new KeyStoreEncrypter(App.getContext()).decrypt(password);
    }

    String getInetUrl() {
        // DEV and SQA read a stored override with their own default. STG and any other environment
        // return fixed addresses and ignore the preference.
        if (App.getEnvironment() == App.Environment.DEV) {
            // Allow setting custom URL only in the DEV configuration
            return prefs.getString("inet_url", "https://dev.portal.example:9443");
        } else if (App.getEnvironment() == App.Environment.SQA) {
            // Allow setting custom URL only in the SQA configuration
            return prefs.getString("inet_url", "https://qa.portal.example:9443");
        } else if (App.getEnvironment() == App.Environment.STG) {
            return "https://staging.portal.example";
        }
        return "https://portal.example";
    }

    String getUserId() throws  KeyStoreEncrypter.KeyStoreEncrypterException {
        String user = prefs.getString("inet_userid", "");
        if (TextUtils.isEmpty(user)) {
            return user;
        }

        return new KeyStoreEncrypter(App.getContext()).decrypt(user);
    }

    int getNoInstrumentDelay() {
        if (App.getEnvironment() == App.Environment.DEV
                || App.getEnvironment() == App.Environment.SQA) {
            // Seconds; 5*60 gives a default of 300.
            return prefs.getInt("no_instrument_delay", 5*60);
        }
        return 5*60; // 5 * 60s
    }

    int getNotifDelay() {
        // Configurable only in DEV and SQA
        if (App.getEnvironment() == App.Environment.DEV
                || App.getEnvironment() == App.Environment.SQA) {
            // Seconds; the default is 180.
            return prefs.getInt("notif_delay", 3*60);
        }
        return 3*60; // 3 * 60s
    }

    boolean isCredentialsInvalid() {
        return prefs.getBoolean("inet_credentials_invalid", false);
    }

    /**
     * Checks only the stored encrypted strings. Nothing is decrypted, so a stored value that no
     * longer decrypts still counts as present.
     */
    boolean isCredentialsMissing() {
        String user = prefs.getString("inet_userid", "");
        if (user.isEmpty()) return true;
        String passwd = prefs.getString("inet_password", "");
        if (passwd.isEmpty()) return true;
        return false;
    }

    boolean isEulaAccepted() {
        return prefs.getBoolean("eula_accepted", false);
    }

    boolean isServiceEnabled() {
        // Outside DEV this is always true; in DEV it follows the stored flag, which defaults to
        // true.
        return App.getEnvironment() != App.Environment.DEV ||
                prefs.getBoolean("service_enabled", true);
    }

    void setCredentialsInvalid(boolean val) {
        prefs.putBoolean("inet_credentials_invalid", val);
    }

    void setEulaAccepted(boolean val) {
        prefs.putBoolean("eula_accepted", val);
    }

    void setPassword(String val) throws KeyStoreEncrypter.KeyStoreEncrypterException {
        String password = "";
        // An empty or null value stores an empty string, which getPassword returns without
        // decryption. If encryption fails, the stored value is cleared before the exception is
        // rethrown, so no earlier password stays behind.
        if (!TextUtils.isEmpty(val)) {
            try {
                KeyStoreEncrypter ks = new KeyStoreEncrypter(App.getContext());
                password = ks.encrypt(val);
            } catch (KeyStoreEncrypter.KeyStoreEncrypterException ke) {
                // Immediately reset settings if crypto fails
                prefs.putString("inet_password", "");
                throw ke;
            }
        }
        prefs.putString("inet_password", password);
    }

    void setInetUrl(String val) {
        if (App.getEnvironment() == App.Environment.DEV
                || App.getEnvironment() == App.Environment.SQA) {
            // An empty value resets to the environment's own default URL
            prefs.putString("inet_url", TextUtils.isEmpty(val) ? (App.getEnvironment() == App.Environment.DEV
                    ? "https://dev.portal.example:9443" : "https://qa.portal.example:9443") : val);
        }
    }

    void setUserId(String val) throws KeyStoreEncrypter.KeyStoreEncrypterException {
        String user = "";
        // Same handling as setPassword: empty input stores an empty string, and on failure the
        // stored id is cleared before rethrowing.
        if (!TextUtils.isEmpty(val)) {
            try {
                KeyStoreEncrypter ks = new KeyStoreEncrypter(App.getContext());
                user = ks.encrypt(val);
            } catch (KeyStoreEncrypter.KeyStoreEncrypterException e) {
                // Immediately reset settings if crypto fails
                prefs.putString("inet_userid", "");
                throw e;
            }
        }
        prefs.putString("inet_userid", user);
    }

    void setNoInstrumentDelay(int delay) {
        if (App.getEnvironment() == App.Environment.DEV
                || App.getEnvironment() == App.Environment.SQA) {
            prefs.putInt("no_instrument_delay", delay); // in seconds
        }
    }

    void setNoInstrumentDelayFromString(String delayString) {
        if (App.getEnvironment() == App.Environment.DEV
                || App.getEnvironment() == App.Environment.SQA) {
            // Empty input gives the 300-second default. Non-numeric text makes Integer.parseInt
            // throw NumberFormatException, which reaches the caller.
            int delay = TextUtils.isEmpty(delayString) ? (5*60) : Integer.parseInt(delayString);
            setNoInstrumentDelay(delay); // in seconds
        }
    }

    void setNotifDelay(int delay) {
        if (App.getEnvironment() == App.Environment.DEV
                || App.getEnvironment() == App.Environment.SQA) {
            prefs.putInt("notif_delay", delay); // in seconds
        }
    }

    void setNotifDelayFromString(String delayString) {
        if (App.getEnvironment() == App.Environment.DEV
                || App.getEnvironment() == App.Environment.SQA) {
            // Same rule as setNoInstrumentDelayFromString, with a 180-second default.
            int delay = TextUtils.isEmpty(delayString) ? (3*60) : Integer.parseInt(delayString);
            setNotifDelay(delay); // in seconds
        }
    }
}
