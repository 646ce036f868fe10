package com.garvolix.saycallername;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
