package com.syrovio.vls;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.syrovio.multi.telcartec";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "TELCART";
  public static final int VERSION_CODE = 89;
  public static final String VERSION_NAME = "1.3";
}
