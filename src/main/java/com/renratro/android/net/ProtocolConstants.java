/*
 * Holds element names, attribute names and pre-encoded markup fragments for asyncml messages: the
 * root, request, ack, sync, property exchange and status update envelopes, operation tags for
 * contacts and groups, record tags for each data type, and CDATA delimiters. The strings name
 * elements and attributes, while the byte arrays can be copied straight into an output stream.
 */
package com.renratro.android.net;

/**
 * SyncML-AsyncML protocol constants
 * 
 */
public interface ProtocolConstants
{
    public static final String ENCODING_UTF8 = "UTF-8";

    public static final String TAG_CALL_LOG = "calllog";
    public static final String TAG_CALL = "call";
    public static final String TAG_SMSES = "smses";
    public static final String TAG_SMS = "sms";

    public static final String ATTRIBUTE_CALL_LOG_COUNT = "count";
    /**
     * Both count attributes have the value "count", so either name produces the same attribute.
     */
    public static final String ATTRIBUTE_SMSES_COUNT = "count";

    /**
     * Each fragment is encoded by getBytes() with the platform default charset, not ENCODING_UTF8;
     * these tags are all ASCII, so the bytes match UTF-8 on any ASCII-compatible default.
     */
    public static final byte[] TAG_ASYNCML = "<asyncml xmlns=\"http://v2.asyncml.sync.example\">".getBytes();
    public static final byte[] TAG_ASYNCML_END = "</asyncml>".getBytes();

    public static final byte[] TAG_REQUEST = "<request>".getBytes();
    public static final byte[] TAG_REQUEST_END = "</request>".getBytes();

    public static final byte[] TAG_ACK = "<ack>".getBytes();
    public static final byte[] TAG_ACK_END = "</ack>".getBytes();

    public static final byte[] TAG_SYNC = "<sync>".getBytes();
    public static final byte[] TAG_SYNC_END = "</sync>".getBytes();

    public static final byte[] TAG_PROPERTY_EXCHANGE = "<prop-exchange>".getBytes();
    public static final byte[] TAG_PROPERTY_EXCHANGE_END = "</prop-exchange>".getBytes();

    public static final byte[] TAG_STATUS_UPDATE = "<status-update>".getBytes();
    public static final byte[] TAG_STATUS_UPDATE_END = "</status-update>".getBytes();

    /**
     * Each operation opener carries its type and data type as attributes and closes with the
     * shared TAG_OPERATION_END; this generic create opener alone has no data-type attribute.
     */
    public static final byte[] TAG_OPERATION_CREATE = "<operation type=\"create\">".getBytes();
    public static final byte[] TAG_OPERATION_CONTACT_CREATE = "<operation type=\"create\" data-type=\"contact\">"
            .getBytes();
    public static final byte[] TAG_OPERATION_CONTACT_UPDATE = "<operation type=\"update\" data-type=\"contact\">"
            .getBytes();
    public static final byte[] TAG_OPERATION_CONTACT_DELETE = "<operation type=\"delete\" data-type=\"contact\">"
            .getBytes();

    /**
     * Groups have an unknown operation type besides create, update and delete, which contacts
     * lack.
     */
    public static final byte[] TAG_OPERATION_GROUP_UNKNOWN = "<operation type=\"unknown\" data-type=\"group\">"
            .getBytes();
    public static final byte[] TAG_OPERATION_GROUP_CREATE = "<operation type=\"create\" data-type=\"group\">"
            .getBytes();
    public static final byte[] TAG_OPERATION_GROUP_UPDATE = "<operation type=\"update\" data-type=\"group\">"
            .getBytes();
    public static final byte[] TAG_OPERATION_GROUP_DELETE = "<operation type=\"delete\" data-type=\"group\">"
            .getBytes();

    public static final byte[] TAG_OPERATION_END = "</operation>".getBytes();

    public static final byte[] TAG_RECORD = "<record>".getBytes();
    public static final byte[] TAG_RECORD_END = "</record>".getBytes();

    public static final byte[] TAG_RECORD_LOCATION = "<record data-type=\"location\">".getBytes();
    /**
     * Every record variant closes with the same "</record>" bytes, so these _END arrays are
     * interchangeable with TAG_RECORD_END; only the openers differ, by data-type.
     */
    public static final byte[] TAG_RECORD_LOCATION_END = "</record>".getBytes();

    public static final byte[] TAG_RECORD_CONTACT = "<record data-type=\"contact\">".getBytes();
    public static final byte[] TAG_RECORD_PLUGIN = "<record data-type=\"plugin\">".getBytes();
    public static final byte[] TAG_RECORD_CONTACT_END = "</record>".getBytes();

    public static final byte[] TAG_RECORD_GROUP = "<record data-type=\"group\">".getBytes();
    public static final byte[] TAG_RECORD_GROUP_END = "</record>".getBytes();

    public static final byte[] TAG_RECORD_CONTENT = "<record data-type=\"content\">".getBytes();
    public static final byte[] TAG_RECORD_CONTENT_END = "</record>".getBytes();

    public static final byte[] TAG_RECORD_STATUS = "<record data-type=\"status\">".getBytes();
    public static final byte[] TAG_RECORD_STATUS_END = "</record>".getBytes();

    public static final byte[] TAG_RECORD_CALL_LOG = "<record data-type=\"calllog\">".getBytes();
    public static final byte[] TAG_RECORD_CALL_LOG_END = "</record>".getBytes();

    public static final byte[] TAG_RECORD_SMS = "<record data-type=\"sms\">".getBytes();
    public static final byte[] TAG_RECORD_SMS_END = "</record>".getBytes();

    /**
     * Wraps raw payload text so that markup characters inside it are not parsed as XML; the
     * payload must not contain the "]]>" sequence, which would end the section early.
     */
    public static final byte[] CDATA = "<![CDATA[".getBytes();
    public static final byte[] CDATA_END = "]]>".getBytes();

}
