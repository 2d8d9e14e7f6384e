/*
 * Declares two form-encoded POST requests to the same token endpoint, which Retrofit turns into
 * calls returning an AccessToken. Both send client_id and client_secret. The grant_type the caller
 * passes, "password" or "refresh_token" in AccessToken, decides whether the username and password
 * or a refresh token is checked.
 */
package com.zalsavia.inetnowsync.inet;

import retrofit2.http.POST;

public interface AuthApi
{
	@POST("oauth2/endpoint/iNet/token")
	@retrofit2.http.FormUrlEncoded
	retrofit2.Call<AccessToken> getAccessToken(@retrofit2.http.Field("grant_type") String grantType,
								 @retrofit2.http.Field("client_id") String clientId,
								 @retrofit2.http.Field("client_secret") String clientSecret,
								 @retrofit2.http.Field("username") String username,
								 @retrofit2.http.Field("password") String password
	);

	@POST("oauth2/endpoint/iNet/token")
	@retrofit2.http.FormUrlEncoded
	retrofit2.Call<AccessToken> refreshToken(@retrofit2.http.Field("grant_type") String grantType,
								 @retrofit2.http.Field("client_id") String clientId,
								 @retrofit2.http.Field("client_secret") String clientSecret,
								 @retrofit2.http.Field("refresh_token") String refreshToken
	);
}
