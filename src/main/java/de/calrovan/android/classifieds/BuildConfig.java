package de.calrovan.android.classifieds;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.kalaydo.android.smartphone";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kalaydoProduction";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "@string/app_version";
  // Fields from product flavor: kalaydoProduction
  public static final String FLAVOR_whitelabel = "kalaydo";
  public static final String FLAVOR_systemType = "production";
}
