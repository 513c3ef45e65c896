package com.pritavo.app;

/**
 * Build config for the release variant.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.pritavo.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 17;
    public static final String VERSION_NAME = "1.0.13";
    public static final String SERVER_BASE_URL = "https://server.example";
}
