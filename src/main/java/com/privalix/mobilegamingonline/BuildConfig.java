package com.privalix.mobilegamingonline;

/**
 * Build constants. This build is a release build.
 */
public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
}
