package com.zalsavia.inetnowsync.inet;

import f.p.o;

public interface AuthApi
{
	/**
	 * Both methods hit the same token endpoint. grant_type picks the flow: callers pass "password"
	 * here and "refresh_token" below.
	 */
	@o("oauth2/endpoint/iNet/token")
	@f.p.e_2
	f.b_2<AccessToken> getAccessToken(@f.p.c_2("grant_type") String grantType,
								 @f.p.c_2("client_id") String clientId,
								 @f.p.c_2("client_secret") String clientSecret,
								 @f.p.c_2("username") String username,
								 @f.p.c_2("password") String password
	);

	@o("oauth2/endpoint/iNet/token")
	@f.p.e_2
	f.b_2<AccessToken> refreshToken(@f.p.c_2("grant_type") String grantType,
								 @f.p.c_2("client_id") String clientId,
								 @f.p.c_2("client_secret") String clientSecret,
								 @f.p.c_2("refresh_token") String refreshToken
	);
}
