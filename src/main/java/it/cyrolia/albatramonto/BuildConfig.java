package it.cyrolia.albatramonto;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
