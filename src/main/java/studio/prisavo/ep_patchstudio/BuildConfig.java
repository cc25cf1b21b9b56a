package studio.prisavo.ep_patchstudio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "studio.prisavo.ep_patchstudio";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "universal";
  public static final int VERSION_CODE = 1006000;
  public static final String VERSION_NAME = "1.6.0";
}
