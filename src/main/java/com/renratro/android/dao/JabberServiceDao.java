/*
 * Holds one account's connection and device settings: account, endpoint and device identifiers,
 * password, session id, two server URLs, locale, email, app version, phone number, handshake
 * token, IMEI and a feature string. Each value is a plain field with a getter and setter, and
 * nothing is validated or persisted here. Every field starts null except the account identifier,
 * which starts as "anonymous". Only updateLocale has logic: it needs a locale to be stored first,
 * since it reads the current one.
 */
package com.renratro.android.dao;

import java.util.Locale;

public class JabberServiceDao {

    /**
     * Starts as "anonymous" rather than null, so getAccountIdentifier returns a usable value
     * before any setter runs.
     */
    private String mAccountIdentifier = "anonymous";
    private String mEndpointIdentifier;
	private String mDeviceIdentifier;
    private String mPassword;
    private String mSessionId;
    private String mServerUrl;
    private String mPersistentServerUrl;
    private Locale mLocale;
    private String mEmail;
    private String mAppVersion;
    private String mPhoneNumber;
    private String mC2DMHandshakeToken;
    private String mDeviceIMEI;
    private String mSpecialApplicationFeature;
    
    /**
     * Compares locales by their string form, for example "en_US" against "en_GB", and replaces the
     * stored locale only when the strings differ. Both the argument and the stored locale must be
     * non-null because toString is called on each, so setLocale has to run before the first call.
     * An equal locale leaves the existing instance in place.
     */
    public void updateLocale(Locale locale) {
        if(!locale.toString().equals(getLocale().toString())) {
            setLocale(locale);
        }
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    public String getServerUrl() {
        return mServerUrl;
    }

    public void setServerUrl(String serverUrl) {
        mServerUrl = serverUrl;
    }

    public String getPersistentServerUrl() {
        return mPersistentServerUrl;
    }

    public void setPersistentServerUrl(String persistentServerUrl) {
        mPersistentServerUrl = persistentServerUrl;
    }

    public String getAccountIdentifier() {
        return mAccountIdentifier;
    }

    public void setAccountIdentifier(String accountIdentifier) {
        mAccountIdentifier = accountIdentifier;
    }

    public String getEndpointIdentifier() {
        return mEndpointIdentifier;
    }

	public void setEndpointIdentifier(String endpointIdentifier) {
        mEndpointIdentifier = endpointIdentifier;
    }
	
	public String getDeviceIdentifier() {
        return mDeviceIdentifier;
    }

	public void setDeviceIdentifier(String deviceIdentifier) {
        mDeviceIdentifier = deviceIdentifier;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }


    public String getAppVersion() {
        return mAppVersion;
    }

    public void setAppVersion(String appVersion) {
        mAppVersion = appVersion;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public Locale getLocale() {
        return mLocale;
    }

    public void setLocale(Locale locale) {
        mLocale = locale;
    }

	public String getC2DMHandshakeToken() {
		return mC2DMHandshakeToken;
	}

	public void setC2DMHandshakeToken(String handshakeToken) {
		mC2DMHandshakeToken = handshakeToken;
	}

    public String getSpecialApplicationFeature() {
        return mSpecialApplicationFeature;
    }

    public void setSpecialApplicationFeature(String specialApplicationFeature) {
        mSpecialApplicationFeature = specialApplicationFeature;
    }

	/**
	 * @param deviceIMEI the deviceIMEI to set
	 */
	public void setDeviceIMEI(String deviceIMEI) {
		mDeviceIMEI = deviceIMEI;
	}

	/**
	 * @return the deviceIMEI
	 */
	public String getDeviceIMEI() {
		return mDeviceIMEI;
	}

}
