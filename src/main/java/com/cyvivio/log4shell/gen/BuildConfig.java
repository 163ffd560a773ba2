package com.cyvivio.log4shell.gen;

public final class BuildConfig {
  private BuildConfig() { }
  /**
   * Jar name.
   */
  public static final String JAR_NAME = "log4jpatcher-1.3.jar";

  /**
   * Jar version.
   */
  public static final String VERSION = "1.3";
}
