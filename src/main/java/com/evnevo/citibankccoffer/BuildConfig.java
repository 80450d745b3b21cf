package com.evnevo.citibankccoffer;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
