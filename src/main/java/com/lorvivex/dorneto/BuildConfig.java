package com.lorvivex.dorneto;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
