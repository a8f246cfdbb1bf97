/*
 * Phase values: Profile maps a stored 1 to positive and anything else to -1.
 */
package com.cyvotra.gsound.entity;

public class Phase {
    public static final int NEGATIVE_PHASE = -1;
    public static final int POSITIVE_PHASE = 1;
}
