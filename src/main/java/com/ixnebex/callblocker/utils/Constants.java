/*
 * Holds app-wide values in static members. Some are mutable fields used as shared state: a window
 * manager and view group, two timestamps, a device id and one shared StringBuilder. There are also
 * date-time patterns and two methods that read service URLs from system properties with fallbacks.
 * Nested interfaces group fixed labels, dialog text, request codes, notification ids, intent extra
 * names and preference keys. Their fields are implicitly public, static and final.
 */
package com.ixnebex.callblocker.utils;

import android.view.ViewGroup;
import android.view.WindowManager;

public class Constants {

    /**
     * These two static fields are not final and have no synchronization, so any code can replace
     * them at any time.
     */
    public static WindowManager mAddedWindowManager;
    public static ViewGroup mAddedViewGroup;


    /**
     * Both start at 0, and nothing in this class updates them.
     */
    public static long CURRENT_TIME_STAMP = 0;
    public static long PREVIOUS_TIME_STAMP = 0;
    /**
     * Null until assigned. This is a value holder, unlike the key strings of the same name in
     * ServiceIntentKeys and SharedPrefKeys.
     */
    public static String DEVICE_ID;

    /**
     * In these patterns MM is month and mm is minutes. HH is the 24-hour clock, from 00 to 23.
     */
    public static String DATE_TIME_FORMAT = "dd-MM-yyyy HH:mm:ss";
    public static String DATE_TIME_FORMAT_2 = "yyyy-MM-dd HH:mm:ss";
    public static String DATE_TIME_FORMAT_3 = "HH:mm:ss";
    /**
     * One StringBuilder instance is shared by every caller. StringBuilder is not synchronized, and
     * text appended by one user stays until someone clears it.
     */
    public static StringBuilder formattedData = new StringBuilder();
    /**
     * The value is the word "package", a space, then the package name, not the bare name alone.
     */
    public static String MY_PACKAGE_NAME = "package com.ixnebex.callblocker";


    public static final boolean DEFAULT_IS_BLOCKED = false;

    /**
     * The app server's base URL, ending in "/": the system property callblocker.api.url, read at
     * each call so a run or a test can point it elsewhere.
     */
    public static String apiBaseUrl() {
        // When the property is unset, a local address on port 8080 is returned.
        return System.getProperty("callblocker.api.url", "http://localhost:8080/");
    }

    /**
     * The operator-mapping service's URL: the system property callblocker.operator.url, read at
     * each call.
     */
    public static String operatorMappingUrl() {
        // When the property is unset, a fixed HTTPS endpoint is returned.
        return System.getProperty("callblocker.operator.url", "https://www.freecharge.in/api/fulfilment/nosession/fetch/operatorMapping");
    }

    public interface ApplicationType {
        /**
         * Like every interface field here, appType is a compile-time constant.
         */
        int appType = 0;
    }

    public interface CALL_TYPE_PARAMS {
        String ROBOCALL = "Robocall";
        String SPAM = "Spam";
        String FRAUD = "Fraud";
        String TYPE_OF_CALL = "Type of call";
        /**
         * The placeholder "-" is reused by CALLER_ID_PARAMS.UNKNOWN, so both compare equal.
         */
        String DEFAULT = "-";
    }

    public interface SUB_CALL_TYPE_PARAMS {
        String SUB_CATEGORY = "Sub-category";
        String FINANCE = "Finance";
        String EDUCATION = "Education";
        String REAL_ESTATE = "Real Estate";
        String HEALTH = "Health";
        String OTHERS = "Others";
        String DEFAULT = "-";
    }

    public interface SUB_CALL_FRAUD_TYPE_PARAMS {
        String SUB_CATEGORY = "Sub-category";
        String BANKING = "Banking";
        String DEFAULT = "-";
    }

    public interface POST_CALLER_ID_PARAMS {
        String REPORT = "Report";
        String NOT_FRAUD = "Not Fraud";
        String NOT_SPAM = "Not Spam";
        String NOT_ROBOCALL = "Not Robocall";
    }

    public interface CALLER_ID_PARAMS {
        /**
         * The trailing space makes the concatenations read as words: "Likely " + "Spam" gives
         * "Likely Spam".
         */
        String Likely = "Likely ";
        String LIKELY_ROBOCALL = Likely + CALL_TYPE_PARAMS.ROBOCALL;
        String LIKELY_SPAM = Likely + CALL_TYPE_PARAMS.SPAM;
        String LIKELY_FRAUD = Likely + CALL_TYPE_PARAMS.FRAUD;
        String LIKELY_GENUINE = Likely + "Genuine";
        String UNKNOWN = CALL_TYPE_PARAMS.DEFAULT;
    }

    public interface TYPE_OF_RECENT_CALL_PARAMS {
        String OUTGOING = "Outgoing";
        String INCOMING = "Incoming";
        String MISSED = "Missed";
        String BLOCKED = "Blocked";
        /**
         * Upper-case, unlike the other labels in this group, so exact string comparisons must
         * match that case.
         */
        String UNKNOWN = "UNKNOWN";
    }

    public interface DialogParams {
        String NEW_VERSION_UPDATE = "New Version Update";
        String EXPERIENCE_APP_WITH_ENHANCEMENTS = "Experience App with new Enhancements";
        String UPDATE = "Update";
        String PLEASE_SELECT_CALL_TYPE = "Please select call-type.";
        String OKAY = "Okay";
        String CANCEL = "Cancel";
        String CONFIRM = "Confirm";
        String CONFIRM_TO_REPORT_ANYWAY = "Confirm to report anyway?";
        String NUMBER_EXISTS_IN_YOUR_CONTACT_LIST_AS = "Number exists in your contact list as ";
        String THIS_NUMBER_ALREADY_REPORTED = "This number already reported";
        String THANK_YOU_FOR_YOUR_VALUABLE_INPUT = "Thank you for your valuable input.";
        String NUMBER_HAS_BEEN_REPORTED = "Number has been reported";
        String PLEASE_ENTER_A_NUMBER = "Please enter a number.";
        String PLEASE_ENTER_A_VALID_NUMBER = "Please enter a valid number.";
        String NOT_A_VALID_NUMBER = "Not a valid number.";
    }

    public interface PermissionConstants {
        /**
         * These request codes share the values 1001 and 1002 with two notification ids. They
         * belong to separate mechanisms and do not clash.
         */
        int REQUEST_ALL_PERMISSIONS = 1001;
        int REQUEST_CODE_SET_DEFAULT_DIALER = 1002;
    }

    public interface CalculationConstants {
        long TIMER_INTERVAL = 1000;
    }

    public interface NOTIFICATION_IDS {
        int LOCATION_ALERT_NOTIFICATION = 1002;
        int UPLOAD_PASSIVE_NOTIFICATION_ID = 1001;
        /**
         * The channel id is a string, separate from the int notification id 3999 below.
         */
        String FOREGROUND_SERVICE_NOTIFICATION_CHANNEL_ID = "3998";
        int FOREGROUND_SERVICE_NOTIFICATION_ID = 3999;
    }

    public interface ServiceIntentKeys {
        String INCOMING_NUMBER = "INCOMING_NUMBER";
        String CALLER_IDENTITY = "CALLER_IDENTITY";
        String DEVICE_ID = "DEVICE_ID";
    }

    public interface SharedPrefKeys {
        /**
         * Each key's string value equals its name, so renaming a constant does not change the
         * stored key.
         */
        String BLOCKED_LIST = "BLOCKED_LIST";
        String CURRENT_DATE = "CURRENT_DATE";
        String BLOCKED_NUMBERS = "BLOCKED_NUMBERS";
        String STATE_LOCATION = "STATE_LOCATION";
        String STATE_SOUND = "STATE_SOUND";
        String WORKER_STATE = "WORKER_STATE";
        String SCREEN_STATE = "SCREEN_STATE";
        String DEVICE_ID = "DEVICE_ID";
        String DEVICE_ID_STATE = "DEVICE_ID_STATE";
        /**
         * SharedPrefHandler.getPermissionShown reads this key.
         */
        String PERMISSION_SHOWN = "PERMISSION_SHOWN";
        String APPEAR_ON_TOP_DIALOG_STATUS = "APPEAR_ON_TOP_DIALOG_STATUS";
        String IS_ALL_PERMISSION_GRANTED = "IS_ALL_PERMISSION_GRANTED";
    }

    public interface BroadCastReceiverIntentKeys {
        String CONTACT_NUMBER = "CONTACT_NUMBER";
        String CONTACT_NAME = "CONTACT_NAME";
        /**
         * Each value equals its name, and sender and receiver must use the same string for an
         * extra or action to match.
         */
        String REFRESH_RECENT_CALL = "REFRESH_RECENT_CALL";
        String POST_CALLER_ID_POPUP = "POST_CALLER_ID_POPUP";
        String REMOVE_CALLER_ID_POPUP = "REMOVE_CALLER_ID_POPUP";
        String REPORT_BOTTOM_SHEET = "REPORT_BOTTOM_SHEET";
        String BROADCAST_LOCATION_DATA = "BROADCAST_LOCATION_DATA";
    }
}
