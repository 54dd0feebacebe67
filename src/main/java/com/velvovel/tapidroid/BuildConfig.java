package com.velvovel.tapidroid;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
