package it.brasabex.mobipos;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "it.brasabex.mobipos";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mobipos";
  public static final int VERSION_CODE = 1176;
  public static final String VERSION_NAME = "2.0.3.1";
  public static final String BUILD_TIME = "250422.0535";
}
