package com.fenbeto.callerclient;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
