/*
 * Pairs an Eq with a gain edit, a position starting at -1, and a selection flag.
 */
package com.cyvotra.gsound.entity;

public class EqItem {
    public Eq eq;
    public int modifyGain;
    public int position = -1;
    public boolean selected = false;
}
