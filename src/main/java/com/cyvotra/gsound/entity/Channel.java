/*
 * Holds one output channel's EQ bands, crossover, gain, mute, delay and phase. The defaults of
 * mute 1 and phase 1 match MuteStatus.UN_MUTE and Phase.POSITIVE_PHASE.
 */
package com.cyvotra.gsound.entity;

import java.util.Arrays;

public class Channel {
    public int bypass;
    public int chMode;
    public Eq[] eqArray;
    public Crossover crossover;
    public float gain;
    public int mute;
    public float delay;
    public int phase;

    /**
     * Leaves eqArray null, so callers must assign the bands before iterating them.
     */
    public Channel() {
        this.eqArray = null;
        this.gain = 0;
        this.mute = 1;
        this.delay = 0;
        this.phase = 1;
        this.crossover = new Crossover();
    }

    /**
     * Keeps the given array and crossover by reference, so changes made through either holder are
     * seen by both.
     */
    public Channel(Eq[] eqArray, Crossover crossover, float gain, float delay, int mute, int phase) {
        this.eqArray = null;
        this.gain = 0;
        this.mute = 1;
        this.delay = 0;
        this.phase = 1;
        this.eqArray = eqArray;
        this.crossover = crossover;
        this.gain = gain;
        this.delay = delay;
        this.mute = mute;
        this.phase = phase;
    }

    public String toString() {
        return "Channel{eqArray=" + Arrays.toString(this.eqArray) + ", gain=" + this.gain + ", mute=" + this.mute + ", delay=" + this.delay + ", phase=" + this.phase + ", chMode=" + this.chMode + ", bypass=" + this.bypass + ", crossover=" + this.crossover + '}';
    }
}
