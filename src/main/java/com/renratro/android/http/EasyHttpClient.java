package com.renratro.android.http;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * The HTTP client of the server modules: a {@link DefaultHttpClient} (http and https with the
 * platform's certificate checks) whose cookie store can be handed to another client, so that a
 * later request carries the session cookies of an earlier one.
 */
public class EasyHttpClient extends DefaultHttpClient
{
	/**
	 * @param params
	 *            connection parameters, such as the timeouts
	 */
	public EasyHttpClient(HttpParams params)
	{
		super(params);
	}

	/**
	 * @return the cookies this client has received and sends
	 */
	public CookieStore doGetCookieStore()
	{
		return getCookieStore();
	}

	/**
	 * Makes this client use, and add to, the given cookies, for example those of another client.
	 * 
	 * @param cookieStore
	 *            the cookie store to share
	 */
	public void doSetCookieStore(CookieStore cookieStore)
	{
		setCookieStore(cookieStore);
	}
}
