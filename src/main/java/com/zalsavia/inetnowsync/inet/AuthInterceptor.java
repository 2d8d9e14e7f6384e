package com.zalsavia.inetnowsync.inet;

import d.a0;
import d.c0;
import d.u;

import java.io.IOException;

/**
 * When built with a token, adds "Authorization: <type> <token>", e.g. "Bearer <token>", to every
 * request.
 */
public class AuthInterceptor implements u
{

	private AccessToken accessToken;

	AuthInterceptor(AccessToken accessToken)
	{
		this.accessToken = accessToken;
	}

	@Override
	public c0 a(u.a_2 chain) throws IOException
	{
		a0 original = chain.b();

		a0.a_2 requestBuilder = original.g();
		// Without a token, requests pass through with no Authorization header.
		if (accessToken != null)
		{
			requestBuilder.c("Authorization", accessToken.getTokenType() + " " +
					accessToken.getAccessToken());
		}
		requestBuilder.e(original.f(), original.a());

		a0 request = requestBuilder.b();
		return chain.a(request);
	}
}
