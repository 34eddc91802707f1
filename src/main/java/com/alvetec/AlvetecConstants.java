/*
 * Shared integer and string constants for the deposit screens: activity request codes,
 * options-menu item ids, SharedPreferences keys, and Intent action and extra keys.
 */
package com.alvetec;

public class AlvetecConstants {

    /**
     * Request codes are numbered from 1200, apart from the menu item ids numbered from 1000 below,
     * so the two sets of values do not overlap.
     */
    public static final int ACTIVITY_FRONT_IMAGE = 1200;
    public static final int ACTIVITY_BACK_IMAGE = 1201;
    public static final int ACTIVITY_CAMERA_INSTRUCTION_FRONT = 1202;
    public static final int ACTIVITY_CAMERA_INSTRUCTION_BACK = 1203;

    /**
     * Log tag string for this sample's log output.
     */
    public static final String VIP_LOG_TITLE = "VIPSample";

    // Menus
    public static final int VIP_MENU_REFRESH = 1000;
    public static final int VIP_MENU_REPORT = 1001;
    public static final int VIP_MENU_DELETE = 1002;
    public static final int VIP_MENU_INFO = 1003;
    public static final int VIP_MENU_ACCEPT = 1004;
    public static final int VIP_MENU_CLOSE = 1005;
    /**
     * Menu ids run from 1000 to 1006, one value per action.
     */
    public static final int VIP_MENU_SETTINGS = 1006;

    //Preferences
    public static final String
            VIP_PREFERENCE_DEBUG = "settings.debug",
            VIP_PREFERENCE_CAMERA_MODE = "settings.deposit.cameraMode",
            VIP_PREFERENCE_SHOW_COLOR_IMAGES = "settings.deposit.showColor",
            VIP_PREFERENCE_ALLOW_DEPOSITS_EXCEEDING_LIMIT = "settings.deposit.allowExceedingLimit",
            VIP_PREFERENCE_ACCOUNT_ENUMERATION_PASSWORD = "settings.accounts.password",
            VIP_PREFERENCE_DEPOSIT_SHOW_FRONT_INSTRUCTION = "settings.deposit.showFrontInstruction",
            VIP_PREFERENCE_DEPOSIT_SHOW_BACK_INSTRUCTION = "settings.deposit.showBackInstruction";

    /**
     * This action string and the extra keys below all begin with com.alvetec.deposit, so each key
     * stays distinct only through its suffix.
     */
    public static final String VIP_INTENT_DEPOSIT_IMAGE = "com.alvetec.deposit.image";

    //Intent parameter keys

    public static final String
            VIP_INTENT_EXTRA_DEPOSIT_OVERLAY_TITLE = "com.alvetec.deposit.overlay.title",
            VIP_INTENT_EXTRA_DEPOSIT_IMAGE_BW = "com.alvetec.deposit.image.bw",
            VIP_INTENT_EXTRA_DEPOSIT_IMAGE_COLOR = "com.alvetec.deposit.image.color",
            VIP_INTENT_EXTRA_DEPOSIT_ISFRONT = "com.alvetec.deposit.isFront",
            VIP_INTENT_EXTRA_DEPOSIT_ERROR_TOPIC = "com.alvetec.deposit.error.topic",
            VIP_INTENT_ACTION_DEPOSIT_REGQUERY = "com.alvetec.deposit.RegQueryComplete";
}
