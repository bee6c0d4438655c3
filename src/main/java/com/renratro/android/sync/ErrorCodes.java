package com.renratro.android.sync;

import com.renratro.android.base.BaseErrorCodes;

/**
 * Codes are strings grouped by operation. Most groups split into client protocol, I/O and invalid
 * server response failures. Values are not in numeric order, so scan the whole list before adding
 * a code to avoid duplicates.
 */
public class ErrorCodes extends BaseErrorCodes {

    public static final String ERROR_CODE_SILENT_PROVISION_FAILED = "36";
    public static final String ERROR_CODE_FILE_NOT_FOUND = "37";

    public static final String ERROR_CODE_READING_PLUGINS_CLIENT_PROTOCOL = "15";
    public static final String ERROR_CODE_READING_PLUGINS_IO = "16";

    public static final String ERROR_CODE_SENDING_ACKS_IO = "19";
    public static final String ERROR_CODE_SENDING_ACKS_CLIENT_PROTOCOL = "18";
    public static final String ERROR_CODE_SENDING_ACKS_INVALID_SERVER_RESPONSE = "20";

    public static final String ERROR_CODE_SENDING_PLUGINS_CLIENT_PROTOCOL = "12";
    public static final String ERROR_CODE_SENDING_PLUGINS_IO = "13";
    public static final String ERROR_CODE_SENDING_PLUGINS_INVALID_SERVER_RESPONSE = "14";

    public static final String ERROR_CODE_SENDING_FULL_CONTACTS_CLIENT_PROTOCOL = "21";
    public static final String ERROR_CODE_READING_CONTACTS_CLIENT_PROTOCOL = "24";
    public static final String ERROR_CODE_READING_CONTACTS_IO = "25";

    public static final String ERROR_CODE_SENDING_FULL_CONTACTS_IO = "22";
    public static final String ERROR_CODE_SENDING_FULL_CONTACTS_INVALID_SERVER_RESPONSE = "23";

    public static final String ERROR_CODE_SENDING_CONTACTS_CLIENT_PROTOCOL = "27";
    public static final String ERROR_CODE_SENDING_CONTACTS_IO = "28";
    public static final String ERROR_CODE_SENDING_CONTACTS_INVALID_SERVER_RESPONSE = "29";

    public static final String ERROR_CODE_CONTENT_OUT_OF_SPACE = "35";

    public static final String ERROR_CODE_SENDING_FILES_IO = "100";

}
