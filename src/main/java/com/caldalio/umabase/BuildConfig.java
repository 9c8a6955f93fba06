package com.caldalio.umabase;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talverix.app";
  public static final String BUILD_TYPE = "releaseSpt";
  public static final String FLAVOR = "rtaragonProd";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "v2.0.0";
  public static final boolean showCrashes = false;
  // Fields from product flavor: prod
  public static final String FLAVOR_target = "prod";
  // Fields from product flavor: rtaragon
  public static final String FLAVOR_wl = "rtaragon";
}
