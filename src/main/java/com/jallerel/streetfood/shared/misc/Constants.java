/*
 * Gathers shared preference keys, a broadcast action name, a permission request code and time
 * thresholds that other code reads statically. The thresholds are all derived by multiplication
 * from a one-second base of 1000.
 */
package com.jallerel.streetfood.shared.misc;

public class Constants {
    // Preferneces
    public static String SHARED_PREFERENCES_LAST_USER_INTERFACE_INTERACTION = "SHARED_PREFERENCES_LAST_USER_INTERFACE_INTERACTION";
    public static String SHARED_PREFERENCES_LAST_RECORDED_STARTUP = "SHARED_PREFERENCES_LAST_RECORDED_STARTUP";

    public static String SHARED_PREFERENCES_FILE = "SHARED_PREFERENCES_FILE";
    public static String SHARED_PREFERENCES_APP_IN_FOREGROUND = "APP_IN_FOREGROUND";
    public static String SHARED_PREFERENCES_APP_NUMBER_OF_LAUNCHES = "APP_NUMBER_OF_LAUNCHES";

    //Time constants
    private static long TIME_ONE_SECOND = 1000;
    /**
     * Each derived time must stay below the field it multiplies, because a static field named
     * before its declaration does not compile.
     */
    private static long TIME_TEN_SECONDS = TIME_ONE_SECOND * 10;
    private static long TIME_THIRTY_SECONDS = TIME_TEN_SECONDS * 3;
    /**
     * 1000 × 10 × 3 × 2 = 60000, the base for the three- and five-minute values.
     */
    private static long TIME_ONE_MINUTE = TIME_THIRTY_SECONDS * 2;
    private static long TIME_FIVE_MINUTES = TIME_ONE_MINUTE * 5;
    private static long TIME_THREE_MINUTES = TIME_ONE_MINUTE * 3;

    /**
     * The three-minute window is 60000 × 3 = 180000.
     */
    public static long USER_IS_ACTIVE_IF_ELAPSED_SINCE_LAST_USER_INTERFACE_INERACTION_LESS_THAN = TIME_THREE_MINUTES;
    public static long RECORD_LAST_USER_INTERFACE_INTERACTION_IF_TIME_ELAPSED_SINCE_LAST_GREATER_THAN = TIME_ONE_MINUTE;
    /**
     * Both schedule age and startup recording use 60000 × 5 = 300000.
     */
    public static long RECORD_LAST_STARTUP_IF_TIME_ELAPSED_SINCE_LAST_GREATER_THAN = TIME_FIVE_MINUTES;

    public static long SCHEDULE_MAXIMUM_AGE = TIME_FIVE_MINUTES;
    /**
     * Thirty seconds is 1000 × 10 × 3 = 30000.
     */
    public static long SCHEDULE_REFRESH_STATUS_INTERVAL = TIME_THIRTY_SECONDS;

    //The key for telling us when we last updated the schedule
    public static String KEY_SCHEDULE_LAST_UPDATE_TIME = "KEY_SCHEDULE_LAST_UPDATE_TIME";
    public static int LOCATION_PERMISSIONS_REQUEST = 1001;

    // Broadcast Receiver actions
    public static String RECEIVER_SCHEDULE_REFRESH_STATUS = "com.jallerel.streetfood.shared.receivers.schedule_refresh_status";
}
