package aldevo.android.wicisandroid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "aldevo.android.wicisandroid_dev";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "playStoreFull";
    public static final int VERSION_CODE = 458;
    public static final String VERSION_NAME = "1.0";
}
