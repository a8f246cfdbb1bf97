/*
 * Holds a high-pass and a low-pass filter setting, each with a frequency, type, slope and bypass
 * flag. The setters clamp their input: frequency to 20..20000, type to 1..3 and slope to 0..the
 * limit from GsoundApplication. Out-of-range values fall back to 20, 1 and 0. Setting a slope also
 * sets bypass, to 1 when the slope is 0, while the bypass setters write the flag directly with no
 * check against the slope.
 */
package com.cyvotra.gsound.entity;

import com.cyvotra.gsound.GsoundApplication;

public class Crossover {
    /**
     * Defaults are HP 20 and LP 20000, both type 1 with slope 0, so both filters start bypassed.
     */
    private HpLp hp = new HpLp(20, 1, 0);
    private HpLp lp = new HpLp(20000, 1, 0);

    /**
     * Inner non-static class, so each instance is tied to an enclosing Crossover.
     */
    public class HpLp {
        public int bypass;
        public int fs;
        public int slope;
        public int type = 1;

        public HpLp(int fs, int type, int slope) {
            this.bypass = 0;
            this.fs = fs;
            this.slope = slope;
            this.type = type;
            // Replaces the initial bypass: slope 0 gives 1, any other slope gives 0.
            this.bypass = slope != 0 ? 0 : 1;
        }

        public String toString() {
            return "HpLp{fs=" + this.fs + ", type=" + this.type + ", slope=" + this.slope + ", bypass=" + this.bypass + '}';
        }
    }

    public Crossover() {
    }

    public Crossover(int HPfs, int HPType, int HPSlope, int LPfs, int LPType, int LPSlope) {
        this.hp = new HpLp(HPfs, HPType, HPSlope);
        this.lp = new HpLp(LPfs, LPType, LPSlope);
    }

    public int getHPType() {
        return this.hp.type;
    }

    public int getLPType() {
        return this.lp.type;
    }

    public int getHPFs() {
        return this.hp.fs;
    }

    /**
     * Input outside the range falls back to 20, so 25000 stores 20.
     */
    public void setHPFs(int HPFs) {
        int fs = 20;
        if (HPFs >= 20 && HPFs <= 20000) {
            fs = HPFs;
        }
        this.hp.fs = fs;
    }

    public int getLPFs() {
        return this.lp.fs;
    }

    /**
     * Input outside the range also falls back to 20, not to the LP default of 20000, so 0 stores
     * 20.
     */
    public void setLPFs(int LPFs) {
        int fs = 20;
        if (LPFs >= 20 && LPFs <= 20000) {
            fs = LPFs;
        }
        this.lp.fs = fs;
    }

    public void setHPSlope(int HPSlope) {
        // Slope 0 is always accepted; an out-of-range slope such as -1 becomes 0 and bypasses the
        // filter.
        if (HPSlope < 0 || HPSlope > GsoundApplication.get().getHpLpSlopeNum()) {
            HPSlope = 0;
        }
        this.hp.slope = HPSlope;
        this.hp.bypass = HPSlope == 0 ? 1 : 0;
    }

    public int getHPSlope() {
        return this.hp.slope;
    }

    public void setLPSlope(int LPSlope) {
        if (LPSlope < 0 || LPSlope > GsoundApplication.get().getHpLpSlopeNum()) {
            LPSlope = 0;
        }
        this.lp.slope = LPSlope;
        this.lp.bypass = LPSlope == 0 ? 1 : 0;
    }

    public int getLPSlope() {
        return this.lp.slope;
    }

    public void setHpType(int HPType) {
        int type = 1;
        // Anything outside 1..3 stores 1, so 5 stores 1.
        if (HPType >= 1 && HPType <= 3) {
            type = HPType;
        }
        this.hp.type = type;
    }

    public void setLpType(int LPType) {
        int type = 1;
        if (LPType >= 1 && LPType <= 3) {
            type = LPType;
        }
        this.lp.type = type;
    }

    public int getHPBypass() {
        return this.hp.bypass;
    }

    public int getLPBypass() {
        return this.lp.bypass;
    }

    /**
     * Writes bypass exactly as given, whatever the current slope is.
     */
    public void setHpBypass(int bypass) {
        this.hp.bypass = bypass;
    }

    public void setLpBypass(int bypass) {
        this.lp.bypass = bypass;
    }

    public String toString() {
        return "Crossover{hp=" + this.hp + ", lp=" + this.lp + '}';
    }
}
