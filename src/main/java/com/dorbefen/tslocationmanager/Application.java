package com.dorbefen.tslocationmanager;

// Stand-in for the library's string decoder: it decodes nothing and hands every hidden string back as it is.
public class Application {
    /**
     * Hands back its argument unchanged, null included.
     */
    public static String decodeString(String value) {
        return value;
    }
}
