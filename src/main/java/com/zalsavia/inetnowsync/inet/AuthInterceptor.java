/*
 * Adds an Authorization header such as "Bearer abc123" to each request in the OkHttp chain. It
 * uses the token captured at construction and reads its getters per request. Without a token the
 * request passes on unchanged.
 */
package com.zalsavia.inetnowsync.inet;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class AuthInterceptor implements Interceptor
{

	private AccessToken accessToken;

	AuthInterceptor(AccessToken accessToken)
	{
		this.accessToken = accessToken;
	}

	@Override
	public Response intercept(Interceptor.Chain chain) throws IOException
	{
		Request original = chain.request();

		Request.Builder requestBuilder = original.newBuilder();
		if (accessToken != null)
		{
			// header() replaces any existing Authorization value instead of adding a second one.
			requestBuilder.header("Authorization", accessToken.getTokenType() + " " +
					accessToken.getAccessToken());
		}
		requestBuilder.method(original.method(), original.body());

		Request request = requestBuilder.build();
		return chain.proceed(request);
	}
}
