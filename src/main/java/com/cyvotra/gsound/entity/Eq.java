/*
 * Holds one EQ band: an integer gain, a float factor and a centre frequency. The defaults are gain
 * 0, factor 5.8 and frequency 12500.
 */
package com.cyvotra.gsound.entity;

public class Eq {
    public int eqGain;
    public float eqFactor;
    public int freq;

    public Eq() {
        this.eqGain = 0;
        this.eqFactor = 5.8f;
        this.freq = 12500;
    }

    /**
     * Assigns the defaults first, then overwrites every field with the arguments.
     */
    public Eq(int eqGain, float eqFactor, int freq) {
        this.eqGain = 0;
        this.eqFactor = 5.8f;
        this.freq = 12500;
        this.freq = freq;
        this.eqGain = eqGain;
        this.eqFactor = eqFactor;
    }

    public String toString() {
        return "Eq{eqGain=" + this.eqGain + ", eqFactor=" + this.eqFactor + ", freq=" + this.freq + '}';
    }
}
