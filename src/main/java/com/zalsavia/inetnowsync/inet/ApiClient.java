package com.zalsavia.inetnowsync.inet;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

class ApiClient {

	/**
	 * Holds the instance from the most recent createAuthApi call. It stays null until one is made,
	 * and error parsing reads it.
	 */
	private static Retrofit retrofit;


	/**
	 * Builds a client with only the base URL and no token.
	 */
	static AuthApi authApi(String base)
	{
		return createAuthApi(base, null);
	}

	/**
	 * This method creates a retrofit object for the given base URL
	 * and keeps it for later use.
	 *
	 * @return The authentication API created from the retrofit object.
	 */
	static AuthApi createAuthApi(String base, AccessToken accessToken)
	{
		// Every call builds new instances and replaces the shared retrofit field.
		Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
		retrofitBuilder.baseUrl(base);
		retrofitBuilder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());

		retrofitBuilder.client(new OkHttpClient.Builder().build());
		retrofit = retrofitBuilder.build();
		return retrofit.create(AuthApi.class);
	}

	static Retrofit getRetrofit()
	{
		return retrofit;
	}
}
