package com.ralretor.ga;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
