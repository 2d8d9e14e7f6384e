package com.zalsavia.inetnowsync.inet;

import d.x;

import f.l;

class ApiClient {

	/**
	 * Holds the instance from the most recent createAuthApi call. It stays null until one is made,
	 * and error parsing reads it.
	 */
	private static l retrofit;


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
		l.b_2 retrofitBuilder = new l.b_2();
		retrofitBuilder.b(base);
		retrofitBuilder.a(f.o.a.a_2.d());

		x.b_2 consBuilder = new x.b_2();
		x okHttpClient = consBuilder.b();

		retrofitBuilder.f(okHttpClient);
		retrofit = retrofitBuilder.d();
		return retrofit.d(AuthApi.class);
	}

	static l getRetrofit()
	{
		return retrofit;
	}
}
