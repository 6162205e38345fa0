package com.gmail.lamelynx.godotgetimage;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.gmail.lamelynx.godotgetimage";

  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String BUILD_TYPE = "debug";

  public static final String GODOT_PLUGIN_NAME = "GodotGetImage";
}
