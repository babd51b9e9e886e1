package com.jalmevio.songfanatik;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
