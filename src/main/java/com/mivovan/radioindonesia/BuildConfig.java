package com.mivovan.radioindonesia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
