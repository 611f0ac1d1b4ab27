package edu.talrorex.colorsystem;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "edu.talrorex.colorsystem";
  public final static String BUILD_TYPE = "release";
  public final static int VERSION_CODE = 3;
  public final static String VERSION_NAME = "2.0";
}
