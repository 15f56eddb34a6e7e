package com.pelralin.pokerclockbeta;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.pelralin.pokerclockbeta";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 4000;
    public static final String VERSION_NAME = "N40";
}
