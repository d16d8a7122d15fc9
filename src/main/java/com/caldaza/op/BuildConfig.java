package com.caldaza.op;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
