/*
 * Keeps the Bluetooth-off notification in step with the adapter by means of a repeating alarm.
 * schedule sets an inexact wake-up alarm every fifteen minutes, starting fifteen minutes from now,
 * and cancel removes it. Each firing reaches onReceive, which posts the notification when an
 * adapter exists but is disabled and clears it otherwise. schedule and cancel build the same
 * PendingIntent, and that is how cancel finds the alarm that schedule set.
 */
package com.zalsavia.inetnowsync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A repeating alarm that posts the Bluetooth-off notification while Bluetooth is present and off,
 * and clears it otherwise.
 */
public class BluetoothOffAlarmReceiver extends BroadcastReceiver {
    private static final Logger LOG = LoggerFactory.getLogger(BluetoothOffAlarmReceiver.class);

    private static PendingIntent alarmIntent() {
        Intent intent = new Intent(App.getContext(), BluetoothOffAlarmReceiver.class);
        // Request code 0 and FLAG_UPDATE_CURRENT yield a matching PendingIntent on every call.
        // Because of this, scheduling twice replaces the alarm rather than adding a second one.
        return PendingIntent.getBroadcast(App.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void schedule() {
        AlarmManager alarmManager = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent());
        LOG.info("Bluetooth-off alarm scheduled.");
    }

    static void cancel() {
        AlarmManager alarmManager = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent());
        LOG.info("Bluetooth-off alarm cancelled.");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no Bluetooth adapter at all is treated as not off, so it never gets the
        // notification.
        NotificationHelper.setBluetoothOffNotification(adapter != null && !adapter.isEnabled());
    }
}
