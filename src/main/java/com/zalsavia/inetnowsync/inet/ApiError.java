/*
 * Represents an error from the inet API. It is filled by Gson from a JSON error body, from a bare
 * HTTP status and message, or from an exception. fromResponse picks the path. getDisplayMessage,
 * also used by toString, turns the fields into one readable line. The getters turn null fields
 * into empty strings, so the checks and the message building never see null.
 */
package com.zalsavia.inetnowsync.inet;

import android.content.Context;
import android.text.TextUtils;

import com.zalsavia.inetnowsync.R;

import retrofit2.Response;

import java.lang.annotation.Annotation;

public class ApiError extends InetError implements RetrofitObject
{
	private String statusCode = "";
	private String family = "";
	private String type = "";
	private String reason = "";
	private String parameter = "";

	public ApiError(Exception ex)
	{
		super(ex);
		// For exceptions, the exception's class name takes the place of the status code and its
		// localized message becomes the reason.
		statusCode = ex.getClass().getSimpleName();
		reason = getException().getLocalizedMessage();
	}


	public static ApiError fromResponse(Response<?> response)
	{
		ApiError error;
		// Only a JSON content subtype, such as application/json, is parsed as a body. Any other or
		// missing type falls back to the status code and message.
		if (response.errorBody().contentType() != null && TextUtils.equals(response.errorBody().contentType().subtype(), "json"))
		{
			try
			{
				error = (ApiError) ApiFactory.getRetrofit().responseBodyConverter(ApiError.class, new Annotation[0])
						.convert(response.errorBody());
			}
			catch (Exception ex)
			{
				// A body that cannot be converted yields an exception-based error, and its status
				// code is not kept.
				error = new ApiError(ex);
			}
		}
		else
		{
			error = new ApiError(response.code(), response.message());
		}
		error.setResponse(response);
		return error;
	}

	public ApiError(int retCode, String reason)
	{
		this.statusCode = String.valueOf(retCode);
		this.reason = reason;
	}


	@Override
	public String getDisplayMessage(Context context)
	{
		if (super.getException() != null)
		{
			// Just delegate this to super.
			return super.toString();
		}

		// Example: status "404", type "NotFound", reason "No such site" and parameter "site" give
		// Error 404 (NotFound) - No such site ("site"). "Error" is localized when a context is
		// given.
		StringBuilder strBuilder = new StringBuilder();
		if (!TextUtils.isEmpty(getStatusCode()))
		{
			strBuilder.append((context == null ? "Error"  : context.getString(R.string.error))
					+ " " + getStatusCode());
		}
		if (!TextUtils.isEmpty(getType()))
		{
			if (strBuilder.length() == 0)
			{
				strBuilder.append((context == null ? "Error" : context.getString(R.string.error))
						+ " " + getType());
			}
			else
			{
				strBuilder.append(" (" + getType() + ")");
			}
		}
		if (!TextUtils.isEmpty(getReason()))
		{
			if (strBuilder.length() > 0)
			{
				strBuilder.append(" - ");
			}
			strBuilder.append(getReason());
		}
		if (!TextUtils.isEmpty(getParameter()))
		{
			if (strBuilder.length() > 0)
			{
				strBuilder.append(" ");
			}
			strBuilder.append("(\"" + getParameter() + "\")");
		}
		String value = strBuilder.toString();
		if (value.length() == 0)
		{
			// With all fields empty, the raw key name is returned when there is no context.
			value = context == null ? "unknown_inet_api_error" : context.getString(R.string.unknown_inet_api_error);
		}
		return value;
	}

	public String getFamily()
	{
		return TextUtils.isEmpty(family) ? "" : family;
	}

	public String getParameter()
	{
		return TextUtils.isEmpty(parameter) ? "" : parameter;
	}

	public String getReason()
	{
		return TextUtils.isEmpty(reason) ? "" : reason;
	}

	public String getStatusCode()
	{
		return TextUtils.isEmpty(statusCode) ? "" : statusCode;
	}

	public String getType()
	{
		return TextUtils.isEmpty(type) ? "" : type;
	}

	public boolean isUnauthorized()
	{
		// True only for the exact shape the non-JSON path produces for a 401 whose HTTP message is
		// "Unauthorized"; a 401 body that sets a type, family or parameter does not count.
		return TextUtils.equals(getStatusCode(), String.valueOf(401))
				&& TextUtils.equals(getReason(), "Unauthorized")
			    && TextUtils.isEmpty(getFamily())
				&& TextUtils.isEmpty(getParameter())
				&& TextUtils.isEmpty(getType());
	}

	@Override
	public String toString()
	{
		return getDisplayMessage(null);
	}
}
