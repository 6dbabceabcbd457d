package com.elsario.kaliviapackage;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
