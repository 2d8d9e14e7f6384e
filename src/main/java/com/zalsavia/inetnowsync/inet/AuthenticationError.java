/*
 * Describes a failed token request with the OAuth error and error_description fields. They are
 * filled by Gson from a JSON error body, from a bare HTTP status and message, or from an
 * exception. AccessToken creates these through fromResponse or the exception constructor and tests
 * them. getDisplayMessage and toString turn them into one line.
 */
package com.zalsavia.inetnowsync.inet;

import android.content.Context;
import android.text.TextUtils;

import com.zalsavia.inetnowsync.R;

import retrofit2.Response;

import java.lang.annotation.Annotation;

public class AuthenticationError extends InetError implements RetrofitObject
{
	private String error;
	private String error_description;

	public AuthenticationError(Exception ex)
	{
		super(ex);
		error = ex.getClass().getSimpleName();
		error_description = getException().getLocalizedMessage();
	}

	public AuthenticationError(String error, String error_description)
	{
		this.error = error;
		this.error_description = error_description;
	}

	static AuthenticationError fromResponse(final Response<?> response)
	{
		AuthenticationError error;
		// A missing or non-JSON content type stores the HTTP status as the error, for example
		// "401", which is the value AccessToken.refreshToken checks to stop retrying.
		if (response.errorBody().contentType() != null && TextUtils.equals(response.errorBody().contentType().subtype(), "json"))
		{
			try
			{
				// Converts with the Retrofit instance ApiClient built last, so a token call must
				// already have created one.
				error = (AuthenticationError) ApiClient.getRetrofit().responseBodyConverter(AuthenticationError.class,
						new Annotation[0]).convert(response.errorBody());
			}
			catch (Exception ex)
			{
				error = new AuthenticationError(ex);
			}
		}
		else
		{
			error = new AuthenticationError(String.valueOf(response.code()), response.message());
		}
		error.setResponse(response);
		return error;
	}

	@Override
	public String getDisplayMessage(Context context)
	{
		// Example: error "invalid_request" with no description shows "invalid_request". Both
		// fields set give "invalid_request - bad field". Both empty give " - ".
		String result = "";
		if (super.getException() != null)
		{
			// Just delegate this to super.
			result = super.toString();
		}
		else if (isInvalidCredentials())
		{
			result = context == null ? "invalid_resource_owner_credential" :
					context.getString(R.string.invalid_resource_owner_credential);
		}
		else if (TextUtils.isEmpty(getError()) && !TextUtils.isEmpty(getErrorDescription()))
		{
			result = getErrorDescription();
		}
		else if (!TextUtils.isEmpty(getError()) && TextUtils.isEmpty(getErrorDescription()))
		{
			result = getError();
		}
		else
		{
			result = String.format("%s - %s", getError(), getErrorDescription());
		}
		return result;
	}

	public String getErrorDescription()
	{
		return TextUtils.isEmpty(error_description) ? "" : error_description;
	}

	public String getError()
	{
		return TextUtils.isEmpty(error) ? "" : error;
	}

	public boolean isInvalidCredentials()
	{
		// Matches only the server's rejection of the user name and password; exception-based
		// errors never match.
		return getException() == null && TextUtils.equals(getError(), "invalid_grant")
				&& TextUtils.equals(getErrorDescription(), "invalid_resource_owner_credential");
	}

	/**
	 * Anything but rejected credentials may pass on a later attempt.
	 */
	public boolean isRecoverable()
	{
		return !isInvalidCredentials();
	}

	@Override
	public String toString()
	{
		return getDisplayMessage(null);
	}
}
