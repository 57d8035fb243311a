package id.torsalin.ehremployee;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "id.torsalin.ehremployee_trifas";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 537;
  public static final String VERSION_NAME = "5.37";
}
