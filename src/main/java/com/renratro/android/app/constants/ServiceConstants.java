/*
 * Plain string names for the service: POLL_ACTION_QUEUE is a service command, and the rest name
 * actions such as backup, lock, wipe or threat scan.
 */
package com.renratro.android.app.constants;

public class ServiceConstants {


    /**
     * Service command
     */
    public static final String POLL_ACTION_QUEUE = "poll_action_queue";

    /**
     * Service action sync component
     */
    public static final String DELETE = "delete";
    public static final String BACKUP = "backup";
    public static final String RECOVERY = "recovery";
    public static final String SYNC = "sync";
    public static final String LOCK = "lock";
    public static final String UNLOCK = "unlock";
    /**
     * The value is "soundalert", not the field name.
     */
    public static final String ALERT = "soundalert";
    public static final String WIPE = "wipe";
    public static final String WIPE_ALL = "wipeall";
    public static final String RESET = "reset";
    public static final String THREATSCAN = "threatscan";
    public static final String CHECKIN = "checkin";
    public static final String GPS_REFRESH = "gpsrefresh";
    /**
     * "SendLogs" is the only value here with capitals, and exact string matching must keep them.
     */
    public static final String SENDLOGS = "SendLogs";
    public static final String PRIVACY = "privacy";



}
