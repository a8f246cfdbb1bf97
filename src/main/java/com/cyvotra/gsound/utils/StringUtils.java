package com.cyvotra.gsound.utils;

import java.util.Locale;

public class StringUtils {

    /**
     * One decimal with a point, whatever the locale, so that Float.valueOf can read it back.
     */
    public static String getOnePointFloat(float value) {
        return String.format(Locale.US, "%.1f", value);
    }
}
