package com.belvivex.rastreamento;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.belvivex.rastreamento";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "concept";
    public static final int VERSION_CODE = 109067;
    public static final String VERSION_NAME = "3.1.3";
}
