package app.optional.mediaupload;

public final class BuildConfig {

  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.example.sdk.module.mediaupload";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "i18n";

  public static final int VERSION_CODE = 1;

  public static final String VERSION_NAME = "2.10.0-dev36";

  public static final String SDK_VERSION = "2.10.0-dev36";
}
