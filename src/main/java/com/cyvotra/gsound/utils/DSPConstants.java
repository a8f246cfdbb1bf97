/*
 * Holds channel indices, volume channel ids, channel names, and the EQ, delay, distance and gain
 * ranges used for DSP values.
 */
package com.cyvotra.gsound.utils;

public class DSPConstants {

    //mainScene renew num
    public static final int CHANNEL_NUM = 6;
    /**
     * These six indices 0–5 match CHANNEL_NUM and the ordinals of CHANNEL_NAME, FL to SUBR.
     */
    public static final int CHANNEL_INDEX_0 = 0;
    public static final int CHANNEL_INDEX_1 = 1;
    public static final int CHANNEL_INDEX_2 = 2;
    public static final int CHANNEL_INDEX_3 = 3;
    public static final int CHANNEL_INDEX_4 = 4;
    public static final int CHANNEL_INDEX_5 = 5;

    //channel range
    public static final int CHANNEL_MIN = 0x0;
    public static final int CHANNEL_MAX = 0x8;
    //volume channel range
    public static final int VOLUME_CH_1 = 0x1;
    public static final int VOLUME_CH_2 = 0x2;
    public static final int VOLUME_CH_3 = 0x3;
    public static final int VOLUME_CH_4 = 0x4;
    public static final int VOLUME_CH_5 = 0x5;
    public static final int VOLUME_CH_6 = 0x6;
    public static final int VOLUME_CH_7 = 0x7;
    public static final int VOLUME_CH_8 = 0x8;
    /**
     * The main volume is 0 and the per-channel ids are 1–8, so together they span CHANNEL_MIN to
     * CHANNEL_MAX.
     */
    public static final int VOLUME_MAIN = 0x0;
    //channel name
    public static enum CHANNEL_NAME {
        FL, FR, RL, RR, SUBL, SUBR
    }

    //eq range
    public static final int EQ_FREQ_MIN = 20;
    public static final int EQ_FREQ_MAX = 20000;
    public static final int EQ_GAIN_MIN = -18;
    public static final int EQ_GAIN_MAX = 12;
    public static final float EQ_FACTOR_MAX = 9f;
    public static final float EQ_FACTOR_MIN = 0.5f;
    public static final int EQ_POINTER_COUNT = 512;
    /**
     * These are the 31 standard third-octave centres. The first and last equal EQ_FREQ_MIN and
     * EQ_FREQ_MAX.
     */
    public static final int[] EQ_FREQS = new int[]{20, 25, 31, 40, 50, 63, 80, 100, 125, 160, 200, 250, 315, 400,
            500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300, 8000, 10000, 12500,
            16000, 20000};

    //distance range
    public static final float MS2CM = 34f;
    public static final float CM2Inch = 0.3937f;
    /**
     * MS2Inch equals MS2CM * CM2Inch: 34 * 0.3937 = 13.3858.
     */
    public static final float MS2Inch = 13.3858f;
    public static final float MIN_DELAY = 0f;
    public static final float MAX_DELAY = 15f;
    /**
     * 15 ms / 0.02 gives 750 delay steps.
     */
    public static final float DELAY_VALUE_STEP = 0.02f;
    public static final int MIN_DISTANCE = 0;
    public static final int MAX_DISTANCE = 510;
    /**
     * 510 equals MAX_DELAY * MS2CM (15 * 34) and matches MAX_DISTANCE. The inch maximum is 510 *
     * 0.3937 = 200.787.
     */
    public static final float DELAY_CM_MAX = 510f;
    public static final float DELAY_INCH_MAX = 200.787f;

    //value range
    public static final float GAIN_VALUE_STEP = 0.5f;
    public static final int CHANNEL_GAIN_MAX = 60;
}
