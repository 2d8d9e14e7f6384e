/*
 * Collects static helpers used across the app: a root check that can block the UI with a dialog,
 * wall-clock and monotonic time helpers, a running-service lookup, device and build logging, a
 * simple alert dialog, and two string helpers. The methods are independent and share no state
 * except the class logger and a UTC date formatter. The dialog helpers need a thread that can show
 * UI. The elapsed-time helpers expect their argument to come from the matching SystemClock
 * counter.
 */
package com.zalsavia.inetnowsync;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

class Utils
{

	// This formatter output (for example): "2018-10-23T09:21:01.537+0000"
	private static final DateFormat utcDateFormat = new
			SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'+0000'", Locale.US);

	/**
	 * The pattern writes "+0000" as a quoted literal rather than a real offset, so the output is
	 * correct only because this block fixes the formatter's zone to UTC.
	 */
	static
	{
		utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}


	private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger("com.zalsavia.inetnowsync." + Utils.class.getSimpleName());

	/**
	 * On an unrooted device this returns false and shows nothing. On a rooted one it shows a
	 * dialog that cannot be cancelled by back or outside taps, and returns true. The dialog's only
	 * button finishes every activity in the task affinity.
	 */
	static boolean showRootWarning(final Activity activity)
	{
		boolean result = true;
		if (!RootDetector.isDeviceRooted(activity))
		{
			result = false;
		}
		else
		{
			android.support.v7.app.AlertDialog.Builder dlg = new android.support.v7.app.AlertDialog.Builder(activity);
			dlg.setTitle(R.string.device_not_supported);
			dlg.setMessage(R.string.root_detected);
			dlg.setCancelable(false);
			dlg.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					activity.finishAffinity();
				}
			});
			dlg.create().show();

		}
		return result;
	}

	static String getThreadInfo()
	{
		// Thread.toString already gives name, priority and group, so the id is appended to tell
		// apart threads with the same name.
		Thread currentThread = Thread.currentThread();
		return currentThread + ",id=" + currentThread.getId();
	}

	public static Pair<Long, Integer> getCurrentTimeAndOffset()
	{
		long time = System.currentTimeMillis();
		TimeZone tz = TimeZone.getDefault();
		// The offset is in milliseconds at that instant, daylight saving included; for example a
		// zone at UTC+2 gives 7200000.
		int offset = tz.getOffset(time);
		return new Pair<>(time, offset);
	}


	public static Pair<Date, Integer> getCurrentDateAndOffset()
	{
		Date date = new Date();
		TimeZone tz = TimeZone.getDefault();
		// Same as getCurrentTimeAndOffset, but the instant is kept as a Date for callers such as
		// Instrument.setLocalTimeAndOffset.
		int offset = tz.getOffset(date.getTime());
		return new Pair<>(date, offset);
	}

	public static long elapsedSecondsSinceMillis(long since)
	{
		// since must come from SystemClock.elapsedRealtime, not from the wall clock. The result is
		// truncated, so 2999 ms gives 2.
		return TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime() - since);
	}

	public static long elapsedSecondsSinceNanos(long since)
	{
		// since must come from SystemClock.elapsedRealtimeNanos; the nanosecond difference is
		// truncated to whole seconds.
		return TimeUnit.NANOSECONDS.toSeconds(SystemClock.elapsedRealtimeNanos() - since);
	}

	static boolean isServiceRunning(Context context, Class<?> serviceClass)
	{
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service. A match is by fully qualified class
		// name only, whatever process it runs in.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if (serviceClass.getName().equals(service.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	}

	static void logDeviceInfo()
	{
		// Needs App.getContext to return a live context, since the ANDROID_ID lookup goes through
		// its content resolver.
		String androidId = android.provider.Settings.Secure.getString(App.getContext().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		logger.info(String.format(Locale.US, "ANDROID_ID=%s, SERIAL=%s", androidId, android.os.Build.SERIAL));

		logger.info(String.format(Locale.US,
				"Build: VERSION=%s(%d), ID=%s, DEVICE=%s, MANUFACTURER=%s, BRAND=%s, HARDWARE=%s, PRODUCT=%s, MODEL=%s",
				android.os.Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.ID,
				Build.DEVICE, Build.MANUFACTURER, Build.BRAND, Build.HARDWARE, Build.PRODUCT, Build.MODEL));

		// The build values here are fixed literals written in BuildConfig form, not read from
		// BuildConfig.
		String buildConfigLogString = String.format(Locale.US, "BuildConfig: VersionCode=%d, VersionName=%s, Flavor=%s, Debug=%b",
				53, "7.5.0.7", "prod", false);
		logger.info(buildConfigLogString);
	}

	static void showAlert(Context context, String title, String msg)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
		builder.setMessage(msg);
		builder.setTitle(title);
		// The listener is empty because an AlertDialog button already dismisses the dialog when
		// clicked.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		builder.create().show();
	}

	/**
	 * Converts the provided byte[] into a hexadecimal string.
	 *
	 * @param bytes the byte[] to get as a hex string.
	 * @return the hex string representation.
	 */
	static String toHexString(byte[] bytes)
	{
		StringBuilder hexString = new StringBuilder(2 * bytes.length);
		for (byte b : bytes)
		{
			// Masking with 0xff turns the signed byte into 0..255 before formatting, and %02x pads
			// to two digits, so {0x0A, -1} gives "0aff".
			hexString.append(String.format("%02x", 0xff & b));
		}

		return hexString.toString();
	}

	public static String stripTrailingChar(String src, char tailChar)
	{
		String result = src;

		if (!TextUtils.isEmpty(src))
		{
			StringBuilder strBuilder = new StringBuilder(src);
			// Removes every repeated trailing copy, so ("a//", '/') gives "a" and ("///", '/')
			// gives "". Null or empty input is returned as is.
			while (strBuilder.length() > 0 && strBuilder.charAt(strBuilder.length() - 1) == tailChar)
			{
				strBuilder.deleteCharAt(strBuilder.length() - 1);
			}

			result = strBuilder.toString();
		}
		return result;
	}

}
