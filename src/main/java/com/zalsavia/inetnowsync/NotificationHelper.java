/*
 * Shows or removes fixed-id notifications for Bluetooth off (101), no GPS coverage (102), invalid
 * credentials (103) and network error (105). Passing true to a setter builds a high-priority
 * big-text notification and posts it, unless one with that id is already showing. Passing false
 * cancels it. The managers and the accent color are static and read from App.getContext() when the
 * class initializes, so the application context must already exist. clearAllNotifications clears
 * every notification except the Bluetooth one.
 */
package com.zalsavia.inetnowsync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.annotation.StringRes;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

/**
 * Shows notifications
 */
class NotificationHelper {
    private static final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(App.getContext());
    private static final NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(
            Context.NOTIFICATION_SERVICE);
    /**
     * Resolved once at class load and reused for every notification.
     */
    private static final int accentColor = ContextCompat.getColor(App.getContext(), R.color.colorPrimary);

    private static Notification buildMainNotification(@StringRes int title, @StringRes int body) {
        return buildNotification(title, body, MainActivity.class);
    }

    private static Notification buildNotification(@StringRes int title, @StringRes int body, Class targetActivity) {
        // Request code 0 with FLAG_UPDATE_CURRENT makes notifications aimed at the same activity
        // share one PendingIntent, with the latest call updating it.
        PendingIntent contentIntent = PendingIntent.getActivity(
                App.getContext(),
                0,
                new Intent(App.getContext(), targetActivity),
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        // The big-text style lets a long body expand. The collapsed view uses the same title and
        // text set below.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

            bigTextStyle.setBigContentTitle(App.getContext().getString(title));
            bigTextStyle.bigText(App.getContext().getString(body));

        NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(App.getContext());
        builder.setSmallIcon(R.drawable.ic_status_inetnow);
        builder.setContentTitle(App.getContext().getString(title));
        builder.setContentText(App.getContext().getString(body));
        builder.setStyle(bigTextStyle);
        builder.setColor(NotificationHelper.accentColor);
        // Uses high priority with default sound, vibration and lights. setOnlyAlertOnce keeps a
        // re-post under the same id from alerting again.
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setContentIntent(contentIntent);
        builder.setOnlyAlertOnce(true);
        // Because it is neither ongoing nor auto-cancel, the user can swipe it away, and tapping
        // it opens the activity without dismissing it.
        builder.setOngoing(false);
        builder.setAutoCancel(false);

        return builder.build();
    }

    private static void cancelNotification(int id) {
        // Below API 23 isNotificationAbsent returns false, so cancel is always issued there. From
        // API 23 the cancel is skipped when no active notification has this id.
        if (NotificationHelper.isNotificationAbsent(id)) {
            return;
        }

        notificationManagerCompat.cancel(id);
    }

    static void clearAllNotifications() {
        setGpsNoCoverageNotification(false);
        setCredentialsNotification(false);
        setNetworkErrorNotification(false);
    }

    private static boolean isNotificationAbsent(int id) {
        // getActiveNotifications exists only from API 23 (M). Below that the state is unknown and
        // treated as present, so callers cancel anyway.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return false;
        }

        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();

        for (StatusBarNotification activeNotification : activeNotifications) {
            if (activeNotification.getId() == id) {
                return false;
            }
        }

        return true;
    }

    private static boolean isNotificationActive(int id) {
        // Below API 23 unknown counts as not active, so the setters post again and rely on
        // setOnlyAlertOnce to stay quiet.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return false;
        }

        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();

        for (StatusBarNotification activeNotification : activeNotifications) {
            if (activeNotification.getId() == id) {
                return true;
            }
        }

        return false;
    }

    static void setBluetoothOffNotification(boolean val) {
        if (val) {
            // Skips the rebuild only while the notification is showing. Once the user dismisses
            // it, the next true call posts it again.
            if (isNotificationActive(101)) {
                return;
            }

            Notification n = buildMainNotification(R.string.troubleshoot_bluetooth_off, R.string.notification_bluetooth_off_detail);
            notificationManagerCompat.notify(101, n);
        }
        else {
            cancelNotification(101);
        }
    }

    static void setCredentialsNotification(boolean val) {
        if (val) {
            if (isNotificationActive(103)) {
                return;
            }

            // Tapping this notification opens LoginActivity rather than MainActivity.
            Notification n = buildNotification(R.string.notification_credentials, R.string.notification_credentials_detail, LoginActivity.class);
            notificationManagerCompat.notify(103, n);
        }
        else {
            cancelNotification(103);
        }
    }

    static void setNetworkErrorNotification(boolean val) {
        if (val) {
            if (isNotificationActive(105)) {
                return;
            }

            Notification n = buildMainNotification(R.string.notification_network_error, R.string.notification_network_error_detail);
            notificationManagerCompat.notify(105, n);
        }
        else {
            cancelNotification(105);
        }
    }

    static void setGpsNoCoverageNotification(boolean val) {
        if (val) {
            if (isNotificationActive(102)) {
                return;
            }

            Notification n = buildMainNotification(R.string.troubleshoot_gps_no_coverage, R.string.notification_gps_no_coverage_detail);
            notificationManagerCompat.notify(102, n);
        }
        else {
            cancelNotification(102);
        }
    }
}
