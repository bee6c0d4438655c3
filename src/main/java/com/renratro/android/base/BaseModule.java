/*
 * Shared base for modules that talk to the server by HTTP POST. Subclasses stamp each request with
 * the same account, device and session headers through writeHeaders, read from the
 * JabberServiceDao. They get clients from createHttpClient, which sets 70-second timeouts and
 * turns off retries and connection reuse. A client that maintains the session reuses the cookie
 * store of the last client created without it. checkInterrupted lets long operations stop with a
 * BaseCancelledException once their thread is interrupted.
 */
package com.renratro.android.base;

import com.renratro.android.dao.JabberServiceDao;
import com.renratro.android.http.EasyHttpClient;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class BaseModule
{
	/**
	 * Not final, because setJabberServiceDao can swap it. Every writeHeaders call reads the
	 * current value, so headers built after a swap use the new account and device details.
	 */
	protected JabberServiceDao mJabberServiceDao;
	protected final BaseResourceBundle f_resourceBundle;
	/**
	 * writeHeaders writes these header names as literal strings. Changing a constant here does not
	 * change what is sent.
	 */
	public static final String HEADER_DATATYPE = "data-type";
	public static final String HEADER_LOCALE = "locale";
	public static final String HEADER_ENCODING = "encoding";
	public static final String HEADER_APP_VERSION = "app-version";
	public static final String HEADER_FEATURE_VERSION = "feature-version";
	public static final String HEADER_PHONENUMBER = "phonenumber";
	public static final String HEADER_EMAIL = "email-address";
	public static final String HEADER_SHOWEMAIL = "show-email";
	public static final String HEADER_PROTOCOL_VERSION = "protocol-version";
	public static final String HEADER_DEVICE_IDENTIFIER = "device-identifier";
	public static final String HEADER_ENDPOINT_IDENTIFIER = "endpoint-identifier";
	public static final String HEADER_ADD_FEATURES = "add-features";
	public static final String HEADER_ENDPOINTEXISTS = "endpoint-exists";
	public static final String HEADER_ACCOUNT_IDENTIFIER = "account-identifier";
	public static final String HEADER_AUTOMATIC = "automatic";
	public static final String HEADER_REQUESTTYPE = "request-type";
	public static final String HEADER_AUTHENTICATED = "authenticated";
	public static final String HEADER_ACCOUNTEXISTS = "account-exists";
	public static final String HEADER_PASSWORD = "password";
	public static final String HEADER_SECURITY_SESSION_IDENTIFIER = "security-session-identifier";
	public static final String HEADER_SECURITY_QUESTION = "security-question";
	public static final String HEADER_SECURITY_ANSWER = "security-answer";
	public static final String HEADER_SUB_LEVEL = "sub_level";
	public static final String HEADER_C2DM_HANDSHAKE_TOKEN = "HandshakeToken";
	public static final String HEADER_DEVICE_IMEI = "imei";
	public static final String HEADER_SYNC_DIRECTION = "sync-direction";
	public static final String REQUESTTYPE_PROPERTY_EXCHANGE = "property-exchange";
	public static final String REQUESTTYPE_PROPERTY_EXCHANGE_ANONYMOUS = "property-exchange-anonymous";
	public static final String REQUESTTYPE_PROPERTY_EXCHANGE_SYNC = "property-exchange-sync";
	public static final String REQUESTTYPE_PROPERTY_DOWNLOAD = "property-download";
	public static final String REQUESTTYPE_LOGIN = "login";
	public static final String REQUESTTYPE_SHARE = "share";
	public static final String REQUESTTYPE_CREATE = "create";
	public static final String REQUESTTYPE_PASSWORD_CHANGE = "password-change";
	public static final String REQUESTTYPE_SYNC = "sync";
	public static final String REQUESTTYPE_SYNC_DIFFERENTIAL = "differential-sync";
	public static final String REQUESTTYPE_PROVISION = "provision";
	public static final String REQUESTTYPE_ACK = "ack";
	public static final String REQUESTTYPE_ACK_PARTIAL = "ack-partial";
	public static final String REQUESTTYPE_ACK_CANCEL = "ack-cancel";
	public static final String REQUESTTYPE_STATUS_UPDATE = "status-update";
	public static final String DATATYPE_CONTACT = "contact";
	public static final String DATATYPE_LOCATION = "location";
	public static final String DATATYPE_STATUS = "status";
	public static final String SYNC_DIRECTION_RESTORE = "restore";
	public static final String SYNC_DIRECTION_BACKUP = "backup";
	public static final String ENCODING = "ANDROID";
	public static final String PROTOCOL_VERSION_1 = "1.0";
	public static final String PROTOCOL_VERSION_2 = "2.0";
	public static final String DATATYPE_FILE = "file";
	public static final String DATATYPE_AUDIO = "file-audio";
	public static final String DATATYPE_VIDEO = "file-video";
	public static final String DATATYPE_IMAGE = "file-image";
	// Last client created without session maintenance; its cookie store is
	// handed on to clients that maintain the session
	private EasyHttpClient sessionClient;

	protected BaseModule( final JabberServiceDao jabberServiceDao,
			final BaseResourceBundle resourceBundle )
	{
		this.mJabberServiceDao = jabberServiceDao;
		this.f_resourceBundle = resourceBundle;
	}

	/**
	 * Thread.interrupted clears the flag as it reads it, so only the first check after an
	 * interrupt throws. Later checks pass unless the thread is interrupted again.
	 */
	protected void checkInterrupted() throws BaseCancelledException
	{
		if ( Thread.interrupted() )
		{
			throw new BaseCancelledException("Sync cancelled");
		}
	}

	/**
	 * Same as the five-argument form with no explicit password, so the stored password, if any, is
	 * sent.
	 */
	protected void writeHeaders( final HttpPost method,
			final String requestType, final String dataType,
			final boolean isAuto )
	{
		this.writeHeaders(method, requestType, dataType, isAuto, null);
	}

	/**
	 * The headers request-type, account-identifier, endpoint-identifier, device-identifier,
	 * phonenumber, protocol-version, encoding, locale, automatic and app-version are always added.
	 * The others appear only when their value is not null. addHeader appends, so calling this
	 * twice on one request duplicates every header.
	 */
	protected void writeHeaders( final HttpPost method,
			final String requestType, final String dataType,
			final boolean isAuto, final String password )
	{
		method.addHeader("request-type", requestType);
		method.addHeader("account-identifier",
				this.mJabberServiceDao.getAccountIdentifier());

		if ( mJabberServiceDao.getDeviceIMEI() != null )
		{
			method.addHeader("imei", mJabberServiceDao.getDeviceIMEI());
		}
		method.addHeader("endpoint-identifier",
				this.mJabberServiceDao.getEndpointIdentifier());
		method.addHeader("device-identifier",
				this.mJabberServiceDao.getDeviceIdentifier());
		method.addHeader("phonenumber", this.mJabberServiceDao.getPhoneNumber());

		// An explicit password wins over the stored one. If both are null, no password header is
		// sent.
		if ( password != null )
		{
			method.addHeader("password", password);
		}
		else if ( mJabberServiceDao.getPassword() != null )
		{
			method.addHeader("password", this.mJabberServiceDao.getPassword());
		}
		method.addHeader("protocol-version",
				BaseModule.PROTOCOL_VERSION_2);
		method.addHeader("encoding", BaseModule.ENCODING);
		// Requires a non-null locale, because toString is called on it directly.
		method.addHeader("locale", this.mJabberServiceDao.getLocale()
				.toString());
		// Sent as the text "true" or "false".
		method.addHeader("automatic", Boolean.toString(isAuto));
		method.addHeader("app-version", this.mJabberServiceDao.getAppVersion());

		if ( mJabberServiceDao.getSpecialApplicationFeature() != null )
		{
			method.addHeader("feature-version",
					this.mJabberServiceDao.getSpecialApplicationFeature());
		}
		if ( this.mJabberServiceDao.getEmail() != null )
		{
			method.addHeader("email-address", this.mJabberServiceDao.getEmail());
		}

		if ( dataType != null )
		{
			method.addHeader("data-type", dataType);
		}
		if ( this.mJabberServiceDao.getSessionId() != null )
		{
			method.addHeader("security-session-identifier",
					this.mJabberServiceDao.getSessionId());
		}
		if ( this.mJabberServiceDao.getC2DMHandshakeToken() != null )
		{
			method.addHeader("HandshakeToken",
					this.mJabberServiceDao.getC2DMHandshakeToken());
		}
	}

	/**
	 * Each call builds a fresh params object, so callers can change it without affecting other
	 * clients.
	 */
	public static BasicHttpParams getTimeoutParams()
	{
		final BasicHttpParams params = new BasicHttpParams();

		// 70 * 1000 = 70000 ms, used for both the connect timeout and the wait for data on the
		// socket.
		HttpConnectionParams.setConnectionTimeout(params, 70 * 1000); // 70 secs
		HttpConnectionParams.setSoTimeout(params, 70 * 1000);
		return params;
	}

	/**
	 * Each call makes a new client. With sessionMaintain false, the new client replaces the
	 * remembered session client. With true, it takes the cookie store of the last client made with
	 * false. If no such client exists yet, it keeps its own store and starts without the session
	 * cookies.
	 */
	protected EasyHttpClient createHttpClient( final boolean sessionMaintain )
	{
		final BasicHttpParams params = BaseModule.getTimeoutParams();

		// A retry count of 0 means a failed request is never resent. The false flag also stops
		// resending requests that were already sent.
		final DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(
				0, false);
		// Closes the connection after each request instead of keeping it open for the next one.
		final NoConnectionReuseStrategy reuseStrategy = new NoConnectionReuseStrategy();

		final EasyHttpClient client = new EasyHttpClient(params);

		client.setHttpRequestRetryHandler(retryHandler);
		client.setReuseStrategy(reuseStrategy);

		if ( !sessionMaintain )
		{
			this.sessionClient = client;
		}
		else if ( this.sessionClient != null )
		{
			client.doSetCookieStore(this.sessionClient.doGetCookieStore());
		}
		return client;
	}

	public void setJabberServiceDao( final JabberServiceDao jabberServiceDao )
	{
		this.mJabberServiceDao = jabberServiceDao;
	}

	public JabberServiceDao getJabberServiceDao()
	{
		return this.mJabberServiceDao;
	}

	public BaseResourceBundle getResourceBundle()
	{
		return this.f_resourceBundle;
	}
}
