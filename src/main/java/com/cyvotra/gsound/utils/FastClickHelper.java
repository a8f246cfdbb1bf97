/*
 * Debounces clicks with one static timestamp shared by both methods. A call within the window (500
 * ms by default) of the last accepted click returns true without updating the timestamp, so only
 * accepted clicks restart the window.
 */
package com.cyvotra.gsound.utils;

public class FastClickHelper {

    private static long lastClickTime;

    public static boolean isFastClick() {
        long time = System.currentTimeMillis();

        boolean isFastClick = time - lastClickTime < 500;

        if (!isFastClick) {
            lastClickTime = time;
        }
        return isFastClick;
    }

    public static boolean isFastClick(long delay) {
        long time = System.currentTimeMillis();

        boolean isFastClick = time - lastClickTime < delay;

        if (!isFastClick) {
            lastClickTime = time;
        }
        return isFastClick;
    }
}
