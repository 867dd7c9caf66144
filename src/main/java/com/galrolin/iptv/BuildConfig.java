package com.galrolin.iptv;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.galrolin.iptv";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "tv";
    public static final int VERSION_CODE = 59;
    public static final String VERSION_NAME = "0.8.40";
    public static final boolean USE_PBKDF2_FALLBACK = true;
    public static final boolean USE_KEYSTORE_STORE = false;
}
