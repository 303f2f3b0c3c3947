package com.syvora.game;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "studio.cu.pvj";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "standardPublic";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "0.7.0-beta2";
  public static final String FLAVOR_edition = "standard";
  public static final String FLAVOR_tier = "public";
}
