/*
 * Constants shared across the library: broadcast action names and the keys of the extras that go
 * with them, foreground-service action strings and a notification id, gender labels, and several
 * families of integer codes. The integer families are message types numbered 0 to 28, package
 * values from -5 to 5, and message receive types from -3 to 3. Action and extra strings are
 * compared as exact text, so any edit must be matched wherever the same broadcast is sent or read.
 */
package com.lordevia.api;

/**
 * Only holds static values and is never instantiated in the code shown.
 */
public class SBConstants {

    // broadcast action
    public static final String ACTION_TEXT_MESSAGE = "com.lordevia.textmessage";
    /**
     * Broadcast action strings for incoming messages, activity recognition, geofence events,
     * foreground clicks and takeover, each a fixed literal identifying the broadcast.
     */
    public static final String ACTION_IMAGE_MESSAGE = "com.lordevia.imagemessage";
    public static final String ACTION_FIREBASE_PUSH_MESSAGE = "com.lordevia.firebasemessage";
    public static final String ACTION_ACTIVITY_RECOGNISED = "com.lordevia.activityrecognition";
    public static final String ACTION_GEOFENCE = "com.lordevia.ACTION_RECEIVE_GEOFENCE";
    public static final String ACTION_FOREGROUND_CLICKED = "com.lordevia.ACTION_FOREGROUND_CLICKED";
    public static final String ACTION_TAKEOVER = "com.lordevia.takeover";

    // enhanced message
    public static final String EXTRA_MESSAGE_BODY = "messagebody";
    /**
     * Keys under which message fields are stored in an intent's extras; a reader must use the same
     * key that the sender used.
     */
    public static final String EXTRA_FLAG_MSG = "flagmessage";
    public static final String EXTRA_RCV_MSG = "rcvmessage";
    public static final String EXTRA_SHORT_MSG = "shortmessage";
    public static final String EXTRA_LONG_MSG = "longmessage";
    public static final String EXTRA_IMG_URL = "imageurl";
    public static final String EXTRA_ACTION_URL = "actionurl";
    public static final String EXTRA_IMG_PARCEL = "image";


    // activity recognition
    public static final String EXTRA_ACYIVITY = "activity";
    /**
     * Key for the confidence value reported with a recognised activity.
     */
    public static final String EXTRA_CONFIDENCE = "confidence";

    // takeover
    public static final String EXTRA_TAKEOVER_ORIGIN = "origin";

    /**
     * Fields declared in an interface are implicitly public static final, so these strings are
     * constants even without the final keyword.
     */
    public interface ACTION {
        public static String STARTFOREGROUND_ACTION = "com.lordevia.sinservice.action.startforeground";
        public static String STOPFOREGROUND_ACTION = "com.lordevia.sinservice.action.stopforeground";
        public static String PLAY_ACTION = "com.lordevia.sinservice.action.play";
    }

    public interface NOTIFICATION_ID {
        /**
         * Implicitly static final, like every interface field.
         */
        public static int FOREGROUND_SERVICE = 101;
    }

    public static final String MALE = "Male";
    public static final String FEMALE = "Female";

    /**
     * Message type codes run contiguously from 0 to 28; both senders in this document pass
     * SB_MT_ONLINE_MESSAGE_1, value 18, as the third argument of Play.
     */
    public static final int SB_MT_DIRECT_MESSAGE = 0;
    public static final int SB_MT_VERIFICATION = 1;
    public static final int SB_MT_RADIO_AND_TV = 2;
    public static final int SB_MT_ONLINE_PROMOTION = 3;
    public static final int SB_MT_VOUCHER = 4;
    public static final int SB_MT_EVENT_TICKET = 5;
    public static final int SB_MT_MULTI_LAYER_DM_1 = 6;
    public static final int SB_MT_MULTI_LAYER_DM_2 = 7;
    public static final int SB_MT_ONLINE_MESSAGE_DM_1 = 8;
    public static final int SB_MT_ONLINE_MESSAGE_DM_2 = 9;
    public static final int SB_MT_OFFLINE_MESSAGE_DM_1 = 10;
    public static final int SB_MT_OFFLINE_MESSAGE_DM_2 = 11;
    public static final int SB_MT_MULTI_LAYER_MESSAGE_1 = 12;
    public static final int SB_MT_MULTI_LAYER_MESSAGE_2 = 13;
    public static final int SB_MT_MULTI_LAYER_MESSAGE_3 = 14;
    public static final int SB_MT_MULTI_LAYER_MESSAGE_4 = 15;
    public static final int SB_MT_MULTI_LAYER_MESSAGE_5 = 16;
    public static final int SB_MT_MULTI_LAYER_MESSAGE_6 = 17;
    public static final int SB_MT_ONLINE_MESSAGE_1 = 18;
    public static final int SB_MT_ONLINE_MESSAGE_2 = 19;
    public static final int SB_MT_ONLINE_MESSAGE_3 = 20;
    public static final int SB_MT_ONLINE_MESSAGE_4 = 21;
    public static final int SB_MT_OFFLINE_MESSAGE_1 = 22;
    public static final int SB_MT_OFFLINE_MESSAGE_2 = 23;
    public static final int SB_MT_OFFLINE_MESSAGE_3 = 24;
    public static final int SB_MT_OFFLINE_MESSAGE_4 = 25;
    public static final int SB_MT_OFFLINE_MESSAGE_5 = 26;
    public static final int SB_MT_OFFLINE_MESSAGE_6 = 27;
    public static final int SB_MT_OFFLINE_MESSAGE_7 = 28;

    // Config const
    public static final long CONFIG_REFRESH_DELAY = 60000;

    // Package values
    public static final int PV_NO_MIC_ACCESS = -5;
    /**
     * Negative values are failure states, 0 is invalid, and 1 to 5 are package levels;
     * onInitSuccess in both senders treats anything below 1 as failure, so PV_FREE through
     * PV_ENTERPRISE pass and PV_INVALID and all negative codes fail.
     */
    public static final int PV_NO_PERMISSIONS = -4;
    public static final int PV_WRONG_VERSION_SDK = -3;
    public static final int PV_UPGRADE_SDK = -2;
    public static final int PV_OFFLINE = -1;
    public static final int PV_INVALID = 0;
    public static final int PV_FREE = 1;
    public static final int PV_TIER_1 = 2;
    public static final int PV_TIER_2 = 3;
    public static final int PV_TIER_3 = 4;
    public static final int PV_ENTERPRISE = 5;

    //Message Receive Type
    public static final int MRT_FAILED_INIT = -3;
    /**
     * Codes below 1 are failure or limit states; 1 to 3 give the role a key allows.
     */
    public static final int MRT_INVALID_KEY = -2;
    public static final int MRT_INACTIVE = -1;
    public static final int MRT_LIMIT_EXCEEDED = 0;
    public static final int MRT_SENDER = 1;
    public static final int MRT_RECEIVER = 2;
    public static final int MRT_SENDER_AND_RECEIVER = 3;
}
