package com.welberex.paranormal.gplay.premium;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
