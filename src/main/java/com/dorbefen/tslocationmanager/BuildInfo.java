/*
 * Holds fixed build values of the library as static final constants, read directly from the class
 * without creating an instance.
 */
package com.dorbefen.tslocationmanager;

/**
 * Build constants of the library.
 */
public final class BuildInfo {
    /**
     * Because this is a compile-time constant false, code guarded by it can be left out at compile
     * time.
     */
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.dorbefen.tslocationmanager";
    public static final String BUILD_TYPE = "release";
    public static final String  FLAVOR = "";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "2.6.0";
}
