package com.jalretia;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.banking";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "afcutn";
    public static final int A3BaseNumber = 2022112301;
    public static final String spa_url = "https://online.cu.example";
    public static final boolean WIDGET_ENABLED = true;
    public static final int VERSION_CODE = 2022112301;
    public static final String VERSION_NAME = "6.14.5";
    public static final String startup_querystring = "";

}
