package com.garvevio.jpapps;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
