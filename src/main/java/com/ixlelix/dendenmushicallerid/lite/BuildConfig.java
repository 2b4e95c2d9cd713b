package com.ixlelix.dendenmushicallerid.lite;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
