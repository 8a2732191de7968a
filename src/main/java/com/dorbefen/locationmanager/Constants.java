package com.dorbefen.locationmanager;

/**
 * The code's strings are hidden; nothing here decodes them. Each helper returns its argument unchanged.
 */
public class Constants {
    /**
     * Every helper here returns its argument as is, so a caller always gets the same text it
     * passed.
     */
    public static String a(String s) { return s; }

    public static String h(String s) { return s; }

    public static String decode(String s) { return s; }

    public static String unpack(String s) { return s; }
}
