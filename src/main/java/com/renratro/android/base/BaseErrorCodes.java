/*
 * Holds string codes carried by BaseException. OPERATION_* values go in its operation field and
 * ERROR_CODE_* values in its error code field. The two groups reuse the same strings, such as "1",
 * so a value only has meaning together with the field it came from.
 */
package com.renratro.android.base;

public class BaseErrorCodes
{
	public static final String OPERATION_NONE = "0";
	public static final String OPERATION_RESET = "1";
	public static final String OPERATION_LOCK = "2";
	public static final String OPERATION_WIPE = "3";
	public static final String OPERATION_DATA_SIZE_EXCEEDED = "4";

	/* ERROR CODES */
	public static final String ERROR_CODE_SERVER_ERROR = "1";
	public static final String ERROR_CODE_PROPERTY_EXCHANGE = "2";
	public static final String ERROR_CODE_SENDING_PROPS_CLIENT_PROTOCOL = "3";
	public static final String ERROR_CODE_SENDING_PROPS_IO = "4";
	public static final String ERROR_CODE_SENDING_PROPS_INVALID_SERVER_RESPONSE = "5";
	public static final String ERROR_CODE_READING_PROPS_CLIENT_PROTOCOL = "6";
	public static final String ERROR_CODE_READING_PROPS_IO = "7";
	/**
	 * AckModule reports its transport and reply failures with these three codes.
	 */
	public static final String ERROR_CODE_SENDING_LOCATIONS_CLIENT_PROTOCOL = "9";
	public static final String ERROR_CODE_SENDING_LOCATIONS_IO = "10";
	public static final String ERROR_CODE_SENDING_LOCATIONS_INVALID_SERVER_RESPONSE = "11";

	public static final String ERROR_CODE_APPFLOW_REQUEST_CLIENT_PROTOCOL = "30";
	public static final String ERROR_CODE_APPFLOW_REQUEST_IO = "31";
	public static final String ERROR_CODE_APPFLOW_REQUEST_INVALID_SERVER_RESPONSE = "32";
	public static final String ERROR_CODE_APPFLOW_DOWNLOAD_CLIENT_PROTOCOL = "33";
	public static final String ERROR_CODE_APPFLOW_DOWNLOAD_IO = "34";
}
