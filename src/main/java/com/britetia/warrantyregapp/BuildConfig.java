package com.britetia.warrantyregapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.britetia.warrantyregapp.xp8";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "XP8";
  public static final int VERSION_CODE = 428;
  public static final String VERSION_NAME = "7.14.28";
}
