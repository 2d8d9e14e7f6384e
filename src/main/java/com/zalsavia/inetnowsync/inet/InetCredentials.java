/*
 * Mutable holder for one iNet account: user id, password, server URL, the current access token,
 * and a flag that marks the credentials as rejected. The token and the flag can change after
 * construction. clone gives a field-by-field copy.
 */
package com.zalsavia.inetnowsync.inet;

/**
 * iNet user id, password and server URL, with the access token obtained for them.
 */
public class InetCredentials implements Cloneable
{
	/**
	 * Client id and secret for the app; the tests' iNet server is created with this same pair.
	 */
	public static final String CLIENT_ID = "inetnowsync";
	public static final String CLIENT_SECRET = "inetnowsync-client";

	private String userId;
	private String password;
	private String url;
	private AccessToken accessToken;
	private boolean credentialsInvalid;

	public InetCredentials(String userId, String password, String url, AccessToken accessToken)
	{
		this.userId = userId;
		this.password = password;
		this.url = url;
		this.accessToken = accessToken;
	}

	public String getUserId() { return userId; }

	public String getPassword() { return password; }

	public String getUrl() { return url; }

	/**
	 * The URL as Retrofit's base URL, which must end with a slash.
	 */
	public String getBaseUrl()
	{
		// Example: "host/inet" becomes "host/inet/", so relative paths such as api/logs resolve
		// under inet instead of replacing it.
		return url.endsWith("/") ? url : url + "/";
	}

	public AccessToken getAccessToken() { return accessToken; }

	public void setAccessToken(AccessToken accessToken) { this.accessToken = accessToken; }

	public boolean isCredentialsInvalid() { return credentialsInvalid; }

	public void setCredentialsInvalid(boolean credentialsInvalid) { this.credentialsInvalid = credentialsInvalid; }

	/**
	 * A copy that shares the token object.
	 */
	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			// Unreachable, because the class implements Cloneable; the AssertionError turns the
			// checked exception into an unchecked one.
			throw new AssertionError(ex);
		}
	}
}
