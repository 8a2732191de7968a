package com.dorbefen.locationmanager.logger;

/**
 * The code's strings are hidden; nothing here decodes them. The helper returns its argument unchanged.
 */
public class StringDecoder {
    /**
     * Returns s itself, so a null argument gives null back.
     */
    public static String decode(String s) { return s; }
}
