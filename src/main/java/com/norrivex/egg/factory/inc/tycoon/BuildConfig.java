package com.norrivex.egg.factory.inc.tycoon;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norrivex.egg.factory.inc.tycoon";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 265;
  public static final String VERSION_NAME = "3.2.5";
}
