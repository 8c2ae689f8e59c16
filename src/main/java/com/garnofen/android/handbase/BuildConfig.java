package com.garnofen.android.handbase;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
