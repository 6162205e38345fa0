package com.aldaria.casino.googlesignin;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int google_sign_in_plugin_name = 0x7f0c001d;
  }
}
