/*
 * Builds Retrofit clients for the iNet log API. Both public methods hand an OkHttp builder to
 * create: one with default timeouts, the other with connect, read and write timeouts set to the
 * given seconds. create adds an AuthInterceptor holding the credentials' access token, targets the
 * slash-terminated base URL, and uses Gson for bodies.
 */
package com.zalsavia.inetnowsync.inet;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the iNet log API for a set of credentials; every request carries their token.
 */
public class ApiFactory
{
	/**
	 * The instance from the most recent create call, which error parsing reads.
	 */
	private static Retrofit retrofit;

	public static InetLogApi createInetLogApi(InetCredentials credentials)
	{
		return create(credentials, new OkHttpClient.Builder());
	}

	public static InetLogApi createLogApi(InetCredentials credentials, long timeoutSeconds)
	{
		return create(credentials, new OkHttpClient.Builder()
				.connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
				.readTimeout(timeoutSeconds, TimeUnit.SECONDS)
				.writeTimeout(timeoutSeconds, TimeUnit.SECONDS));
	}

	private static InetLogApi create(InetCredentials credentials, OkHttpClient.Builder clientBuilder)
	{
		// The token is captured now, so a token refreshed later needs a new API from this factory.
		clientBuilder.addInterceptor(new AuthInterceptor(credentials.getAccessToken()));
		// Each call replaces the shared instance, so getRetrofit returns whichever API was built
		// last.
		retrofit = new Retrofit.Builder()
				.baseUrl(credentials.getBaseUrl())
				.addConverterFactory(GsonConverterFactory.create())
				.client(clientBuilder.build())
				.build();
		return retrofit.create(InetLogApi.class);
	}

	static Retrofit getRetrofit()
	{
		return retrofit;
	}
}
