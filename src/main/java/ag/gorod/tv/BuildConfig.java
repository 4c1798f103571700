package ag.gorod.tv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ag.gorod.tv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2791;
  public static final String VERSION_NAME = "2.791";
}
