package ru.rentezo.app;

/**
 * Автогенерируемый класс — НЕ редактировать вручную.
 */
public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.rentezo.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";

    public static final String VERSION_NAME = "1.0.33";
    public static final int VERSION_CODE = 33;

    public static final boolean HAS_UPDATER = true;
    public static final String UPDATE_URL =
            "https://download.app-cdn.example/api/latest";
    public static final String DIAG_URL =
            "https://diag.app-cdn.example/api/report";
}
