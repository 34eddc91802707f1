/*
 * Holds the side strings shared by the page bridge and uploads, and the permission request codes,
 * which must stay distinct so each permission result can be told apart.
 */
package com.jalretia;

/**
 * Shared constants used across the app, defined in one place
 */

public class Constant {

    public static final String CHECK_FRONT = "front";
    public static final String CHECK_BACK = "back";

    public static final int PERMISSION_REQUEST_CAMERA_FRONT = 100;
    public static final int PERMISSION_REQUEST_CAMERA_BACK = 101;
    public static final int PERMISSIONS_REQUEST_PROFILE_PICTURE = 102;
    public static final int PERMISSIONS_REQUEST_READ_CONTACTS = 103;
    public static final int PERMISSIONS_REQUEST_CAMERA= 104;
    public static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 105;

}
