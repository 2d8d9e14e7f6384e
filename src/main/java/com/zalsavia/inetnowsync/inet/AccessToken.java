/*
 * Holds an OAuth token returned by the auth endpoint and drives how InetCredentials gets and keeps
 * one. authenticate requests a token with the password grant only when the credentials hold none.
 * ensureValidToken calls it and then refreshes once the token is within 60 seconds of its
 * lifetime. refreshToken tries the refresh grant up to twice and falls back to a new password
 * login when the server rejects it. Each path stores the new token on the credentials and returns
 * an AuthenticationError, or null on success.
 */
package com.zalsavia.inetnowsync.inet;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;

import retrofit2.Response;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;

public class AccessToken implements Parcelable, RetrofitObject
{
	/**
	 * Field names match the JSON keys of the token response so Gson fills them directly;
	 * expires_in stays a string and is parsed lazily by getExpiresIn.
	 */
	private String access_token;
	private transient Date issuedAt; // Not from JSON.
	private String refresh_token;
	private String token_type;
	private String expires_in;

	/**
	 * Cache for the parsed expires_in; 0 means not parsed yet.
	 */
	private transient int cachedExpiresIn = 0;


	/**
	 * Returns null both when a token was already present and when a new one was stored. An
	 * exception while building or running the call becomes an exception-based error. An
	 * unsuccessful HTTP answer is parsed by AuthenticationError.fromResponse.
	 */
	public static AuthenticationError authenticate(InetCredentials inetCredentials)
	{
		AuthenticationError error = null;

		if (inetCredentials.getAccessToken() == null) // If we already have a token, do nothing.
		{
			retrofit2.Call<AccessToken> call;
			try
			{
				call = ApiClient.authApi(inetCredentials.getBaseUrl()).getAccessToken("password",
						InetCredentials.CLIENT_ID,
						InetCredentials.CLIENT_SECRET,
						inetCredentials.getUserId(),
						inetCredentials.getPassword());
			}
			catch (Exception ex)
			{
				logger.error("Unexpected exception in authenticate", ex);
				error = new AuthenticationError(ex);
				call = null;
			}
			if (call != null)
			{
				try
				{
					logger.info("Calling getAccessToken");
					long start = SystemClock.elapsedRealtime();
					Response<AccessToken> response = call.execute();
					long elapsed = SystemClock.elapsedRealtime() - start;
					boolean isSuccessful = response.isSuccessful();
					logger.info("getAccessToken call completed in " + elapsed +"ms. isSuccessful=" + isSuccessful);
					if (isSuccessful)
					{
						inetCredentials.setAccessToken(response.body());
						logger.info("AccessToken obtained.");
					}
					else
					{
						error = AuthenticationError.fromResponse(response);
						logger.info("getAccessToken error - " + error);
					}
				}
				catch (Exception ex)
				{
					error = new AuthenticationError(ex);
					logger.info("getAccessToken exception - " + error);
				}
			}
		}

		return error;
	}

	public static AuthenticationError ensureValidToken(final InetCredentials inetCredentials)
	{
		AuthenticationError error = authenticate(inetCredentials);
		if (error == null)
		{
			// Check if the existing token is pretty much expired.
			AccessToken accessToken = inetCredentials.getAccessToken();
			// Example: expires_in "3600" triggers a refresh once the token is 3540 s old. With no
			// expires_in, getExpiresIn is 0, so the threshold is -60 and every call refreshes.
			if (accessToken.getAgeSeconds() >= accessToken.getExpiresIn() - 60)
			{
				logger.info("Token is predicted to be nearly expired. Time to refresh it.");
				error = refreshToken(inetCredentials);
			}
		}
		return error;
	}


	public static AuthenticationError refreshToken(InetCredentials inetCredentials)
	{
		retrofit2.Call<AccessToken> call;
		AuthenticationError error = null;
		try
		{
			// Needs a token already stored on the credentials, because its refresh token is read
			// here; otherwise the dereference throws and is reported as an exception-based error.
			call = ApiClient.createAuthApi(inetCredentials.getBaseUrl(), inetCredentials.getAccessToken()).refreshToken("refresh_token",
					InetCredentials.CLIENT_ID,
					InetCredentials.CLIENT_SECRET,
					inetCredentials.getAccessToken().getRefreshToken());
		}
		catch (Exception ex)
		{
			logger.error("Unexpected exception in refresh", ex);
			error = new AuthenticationError(ex);
			call = null;
		}
		if (call != null)
		{
			// Up to two attempts; a 401 answer stops further attempts.
			boolean isSuccessful = false;
			for (int i = 1; i <= 2; i++)
			{
				try
				{
					if (i > 1)
					{
						// A Retrofit Call can be executed only once, so the second attempt runs a
						// clone of the same request.
						call = call.clone();
					}
					logger.info("Calling refreshToken");
					long start = SystemClock.elapsedRealtime();
					Response<AccessToken> response = call.execute();
					long elapsed = SystemClock.elapsedRealtime() - start;
					isSuccessful = response.isSuccessful();
					logger.info(String.format(Locale.US, "refreshToken call completed in %dms, isSuccessful=%s", elapsed, isSuccessful));
					if (isSuccessful)
					{
						inetCredentials.setAccessToken(response.body());
						logger.info("AccessToken refreshed.");
						error = null;
						break;
					}
					else
					{
						error = AuthenticationError.fromResponse(response);
						logger.error(String.format(Locale.US, "refreshToken error (attempt %d) - %s", i, error));
						// The error string is "401" only when the 401 answer had a non-JSON body,
						// since fromResponse then stores the status code. A JSON body yields the
						// server's own error value and does not stop the loop.
						if (TextUtils.equals(error.getError(), String.valueOf(401)))
						{
							break;
						}
					}
				}
				catch (IOException ex)
				{
					error = new AuthenticationError(ex);
					logger.error(String.format(Locale.US, "refreshToken exception (attempt %d) - %s", i, error));
				}
			}
			// error is non-null here, since every failed attempt assigns it.
			if (!isSuccessful)
			{
				if (error.getException() != null)
				{
					// The last attempt failed with an exception.
					// No point of trying to re-authenticate.
					// Just return this error.
				}
				else
				{
					logger.info("refreshToken failed. Trying to re-authenticate.");
					// The server rejected the refresh. Try to authenticate again.
					inetCredentials.setAccessToken(null);
					error = authenticate(inetCredentials);
				}
			}
		}

		return error;
	}

	public long getAgeSeconds()
	{
		// Whole seconds since issuedAt, truncated. With no issue time it is 0, which makes the
		// token look fresh.
		return getIssuedAt() == null ? 0 : (System.currentTimeMillis() - getIssuedAt().getTime()) / 1000;
	}

	public int getExpiresIn()
	{
		// A result of 0, from an empty, missing or zero expires_in, is not cached, so it is parsed
		// again on each call. Non-numeric text throws NumberFormatException.
		if (cachedExpiresIn == 0)
		{
			if (!TextUtils.isEmpty(expires_in))
			{
				cachedExpiresIn = Integer.parseInt(expires_in);
			}
		}
		return cachedExpiresIn;
	}

	/**
	 * This is the param to be used to request new access tokens, once the current
	 * access token gets expired.
	 *
	 * @return the refresh token
	 */
	public String getRefreshToken()
	{
		return refresh_token;
	}

	public Date getIssuedAt()
	{
		return issuedAt;
	}

	public String getAccessToken()
	{
		return access_token;
	}

	public String getTokenType()
	{
		if (token_type == null)
		{
			return "";
		}

		// Rewrites the stored value on first use, so "bearer" becomes "Bearer" in the header
		// AuthInterceptor builds.
		if (!Character.isUpperCase(token_type.charAt(0)))
		{
			// Treat Bearer and bearer the same way.
			token_type = Character.toString(token_type.charAt(0)).toUpperCase() + token_type.substring(1);
		}
		return token_type;
	}

	@Override
	public String toString()
	{
		return String.format(Locale.US, "AccessToken ExpiresIn=%d,Timestamp=%s", getExpiresIn(), java.text.DateFormat.getInstance().format(getIssuedAt()));
	}

	private AccessToken()
	{
		// Gson uses this no-arg constructor when it builds a token from a response, so issuedAt
		// records when the response was parsed, not a server time.
		this.issuedAt = new Date();
	}

	// To create a AccessToken object from a Parcel.
	private AccessToken(Parcel in)
	{
		// Reads fields in exactly the order writeToParcel writes them. Changing one side without
		// the other misassigns every later field.
		access_token = in.readString();
		refresh_token = in.readString();
		token_type = in.readString();
		expires_in = in.readString();
		cachedExpiresIn = in.readInt();
		issuedAt = new Date(in.readLong());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(access_token);
		dest.writeString(refresh_token);
		dest.writeString(token_type);
		dest.writeString(expires_in);
		dest.writeInt(cachedExpiresIn);
		// Requires issuedAt to be set; the Parcel constructor restores this long as a Date.
		dest.writeLong(getIssuedAt().getTime());
	}

	/**
	 * Android finds this static field by name when it rebuilds tokens from a Parcel.
	 */
	@SuppressWarnings("unused")
	public static final Parcelable.Creator<AccessToken> CREATOR = new Parcelable.Creator<AccessToken>()
	{
		@Override
		public AccessToken createFromParcel(Parcel in)
		{
			return new AccessToken(in);
		}

		@Override
		public AccessToken[] newArray(int size)
		{
			return new AccessToken[size];
		}

	};

	private static final transient Logger logger = org.slf4j.LoggerFactory.getLogger(AccessToken.class);
}
