package ru.talsanor.cases;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "ru.talsanor.cases.debug";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.4.4-preview";
    public static final int VERSION_CODE = 11;
}
