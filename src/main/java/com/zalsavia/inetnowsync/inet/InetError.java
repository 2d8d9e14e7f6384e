/*
 * Base for iNet failures. An instance wraps either the exception that ended a call or, through
 * setResponse, the HTTP response that failed. It stamps its creation time on the elapsed-realtime
 * clock. Subclasses supply the user-facing text, and describe returns that same text unless
 * overridden.
 */
package com.zalsavia.inetnowsync.inet;

import android.content.Context;
import android.os.SystemClock;

import retrofit2.Response;

/**
 * An error from iNet: either the failed response or the exception that stopped the call.
 */
public abstract class InetError
{
	private transient Exception exception;
	private transient Response<?> response;
	/**
	 * Elapsed realtime keeps counting through deep sleep and ignores wall-clock changes, so ages
	 * computed from it stay right. transient keeps these fields out of Java serialization and
	 * Gson's default mapping.
	 */
	private transient long timestamp = SystemClock.elapsedRealtime();

	InetError()
	{
	}

	InetError(Exception exception)
	{
		this.exception = exception;
	}

	public Exception getException() { return exception; }

	void setResponse(Response<?> response) { this.response = response; }

	/**
	 * When the error was made, in SystemClock.elapsedRealtime() terms.
	 */
	public long getTimestamp() { return timestamp; }

	public abstract String getDisplayMessage(Context context);

	public String describe(Context context)
	{
		return getDisplayMessage(context);
	}

	/**
	 * Describes the exception, for errors that wrap one.
	 */
	@Override
	public String toString()
	{
		return exception != null ? exception.toString() : super.toString();
	}
}
