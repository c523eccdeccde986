package com.drasator.cmobd;

public final class BuildConfig {
    public static final boolean DEBUG = false;

    public static final String VERSION_NAME = "2.5.30";

    public static final int VERSION_CODE = 94;

    public static final String APPLICATION_ID = "com.drasator.cmobd";

    public static final String BUILD_TYPE = "release";
}
