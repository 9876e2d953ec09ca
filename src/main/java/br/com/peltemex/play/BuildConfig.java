package br.com.peltemex.play;

/**
 * Generated build identity and default runtime endpoints.
 */
public final class BuildConfig {

    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "br.com.peltemex.play";

    public static final String BUILD_TYPE = "release";

    public static final String OFFICIAL_APPLICATION_ID = "br.com.peltemex.play";

    public static final String DEFAULT_BASE_URL = "https://signage-vendor.example/public";

    public static final String UPDATE_MANIFEST_URL = "https://signage-vendor.example/download/android/player-app.json";

    public static final int VERSION_CODE = 5;

    public static final String VERSION_NAME = "1.1.0";

}
