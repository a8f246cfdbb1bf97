/*
 * Holds a full DSP setup of eight channels and converts it to and from a DspCeoff. The constructor
 * allocates eight EQ arrays and eight crossovers, and initProfile wraps them in Channel objects
 * that share them by reference. buildFromDspCeoff checks the structure's two CRC fields and then
 * copies EQ, crossover, gain, mute, delay and phase into the channels; buildWriteStruct copies
 * them back out into a new DspCeoff. EQ for channels 7 and 8 moves only when channelNumber is 8,
 * and the other per-channel loops cover the first channelNumber channels.
 */
package com.cyvotra.gsound.entity;

import com.cyvotra.gsound.dsp.DspCeoff;
import com.cyvotra.gsound.utils.DSPConstants;
import com.cyvotra.gsound.utils.LogUtil;

import java.util.Arrays;

public class Profile {
    public static final int MAIN_VOLUME_MAX = 39;
    public static final int SOURCE_AUX = 3;
    public static final int SOURCE_BT = 2;
    public static final int SOURCE_CH_H = 5;
    public static final int SOURCE_CH_L = 4;
    public static final int SOURCE_DSD = 1;
    public static final int SOURCE_OPT = 0;
    /**
     * Each SOURCE_ORDER value equals 81 plus the matching SOURCE value, for example SOURCE_AUX 3
     * and SOURCE_ORDER_AUX 84.
     */
    public static final byte SOURCE_ORDER_AUX = 84;
    public static final byte SOURCE_ORDER_BT = 83;
    public static final byte SOURCE_ORDER_CH_H = 86;
    public static final byte SOURCE_ORDER_CH_L = 85;
    public static final byte SOURCE_ORDER_DSD = 82;
    public static final byte SOURCE_ORDER_OPT = 81;
    public static final int SUB_VOLUME_MAX = 24;
    public static final int VOLUME_MIN = 0;
    private static final String TAG = Profile.class.getSimpleName();
    private Eq[] eqs1;
    private Eq[] eqs2;
    private Eq[] eqs3;
    private Eq[] eqs4;
    private Eq[] eqs5;
    private Eq[] eqs6;
    private Eq[] eqs7;
    private Eq[] eqs8;
    private Crossover crossover1;
    private Crossover crossover2;
    private Crossover crossover3;
    private Crossover crossover4;
    private Crossover crossover5;
    private Crossover crossover6;
    private Crossover crossover7;
    private Crossover crossover8;
    /**
     * CRC of the last structure accepted by buildFromDspCeoff.
     */
    public long crc;
    /**
     * Rebuilt as eight entries by every initProfile call.
     */
    public Channel[] channels;
    /**
     * Defaults to 6; the EQ branches for channels 7 and 8 check for 8.
     */
    public int channelNumber;
    public int currChannel;
    /**
     * Inverse of the DspCeoff peq_bypass field, in both directions.
     */
    public boolean eqEnable;
    /**
     * Starts true; buildFromDspCeoff only ever clears it, and nothing here sets it back to true.
     */
    public boolean isJoinDebugMode;
    public int mainVolume;
    public int mainVolumeMute;
    public int scene;
    public int[] sceneState;
    public int source;
    public int subVolume;
    public int subVolumeMute;
    public double[] yAxisHP;
    public double[] yAxisLP;
    /**
     * One row per channel, with EQ_POINTER_COUNT points in each row.
     */
    public double[][] xAxisCurrent;
    public double[][] yAxisCurrent;

    /**
     * The arrays and crossovers must exist before initProfile fills and wraps them, so initProfile
     * is called last.
     */
    public Profile() {
        this.sceneState = new int[10];
        this.mainVolumeMute = MuteStatus.UN_MUTE;
        this.subVolumeMute = MuteStatus.UN_MUTE;
        this.isJoinDebugMode = true;
        this.channelNumber = 6;
        this.yAxisHP = new double[DSPConstants.EQ_POINTER_COUNT];
        this.yAxisLP = new double[DSPConstants.EQ_POINTER_COUNT];
        this.xAxisCurrent = new double[8][DSPConstants.EQ_POINTER_COUNT];
        this.yAxisCurrent = new double[8][DSPConstants.EQ_POINTER_COUNT];
        // The first six channels have 31 bands and the last two have 11. EQ_FREQS needs at least
        // 31 entries, because band j takes EQ_FREQS[j].
        this.eqs1 = new Eq[31];
        this.eqs2 = new Eq[31];
        this.eqs3 = new Eq[31];
        this.eqs4 = new Eq[31];
        this.eqs5 = new Eq[31];
        this.eqs6 = new Eq[31];
        this.eqs7 = new Eq[11];
        this.eqs8 = new Eq[11];
        // The first four channels start with HP 20, LP 20000, type 3. The last four start with HP
        // 30, LP 50, type 1. All slopes are 0, so every filter starts bypassed.
        this.crossover1 = new Crossover(20, 3, 0, 20000, 3, 0);
        this.crossover2 = new Crossover(20, 3, 0, 20000, 3, 0);
        this.crossover3 = new Crossover(20, 3, 0, 20000, 3, 0);
        this.crossover4 = new Crossover(20, 3, 0, 20000, 3, 0);
        this.crossover5 = new Crossover(30, 1, 0, 50, 1, 0);
        this.crossover6 = new Crossover(30, 1, 0, 50, 1, 0);
        this.crossover7 = new Crossover(30, 1, 0, 50, 1, 0);
        this.crossover8 = new Crossover(30, 1, 0, 50, 1, 0);
        initProfile();
    }

    /**
     * Unmutes the main output, sets the current channel and main volume to 0, and flattens every
     * band to gain 0 and factor 5.8 at its default frequency. Then it builds fresh channels with
     * gain 0, delay 0, unmuted and positive phase. The eight crossover objects from the
     * constructor are reused as they are, so settings already written into them survive a reset.
     * They also replace any crossovers that buildFromDspCeoff had installed.
     */
    public void initProfile() {
        int i;
        this.mainVolumeMute = MuteStatus.UN_MUTE;
        this.currChannel = 0;
        this.mainVolume = 0;
        for (i = 0; i < this.eqs1.length; i++) {
            this.eqs1[i] = new Eq(0, 5.8f, DSPConstants.EQ_FREQS[i]);
        }
        for (i = 0; i < this.eqs2.length; i++) {
            this.eqs2[i] = new Eq(0, 5.8f, DSPConstants.EQ_FREQS[i]);
        }
        for (i = 0; i < this.eqs3.length; i++) {
            this.eqs3[i] = new Eq(0, 5.8f, DSPConstants.EQ_FREQS[i]);
        }
        for (i = 0; i < this.eqs4.length; i++) {
            this.eqs4[i] = new Eq(0, 5.8f, DSPConstants.EQ_FREQS[i]);
        }
        for (i = 0; i < this.eqs5.length; i++) {
            this.eqs5[i] = new Eq(0, 5.8f, DSPConstants.EQ_FREQS[i]);
        }
        for (i = 0; i < this.eqs6.length; i++) {
            this.eqs6[i] = new Eq(0, 5.8f, DSPConstants.EQ_FREQS[i]);
        }
        for (i = 0; i < this.eqs7.length; i++) {
            this.eqs7[i] = new Eq(0, 5.8f, DSPConstants.EQ_FREQS[i]);
        }
        for (i = 0; i < this.eqs8.length; i++) {
            this.eqs8[i] = new Eq(0, 5.8f, DSPConstants.EQ_FREQS[i]);
        }
        // The channels get the eqsN arrays by reference, so a write to channels[i].eqArray[j] also
        // changes eqsN.
        Channel channel1 = new Channel(this.eqs1, this.crossover1, 0.0f, 0.0f, MuteStatus.UN_MUTE, Phase.POSITIVE_PHASE);
        Channel channel2 = new Channel(this.eqs2, this.crossover2, 0.0f, 0.0f, MuteStatus.UN_MUTE, Phase.POSITIVE_PHASE);
        Channel channel3 = new Channel(this.eqs3, this.crossover3, 0.0f, 0.0f, MuteStatus.UN_MUTE, Phase.POSITIVE_PHASE);
        Channel channel4 = new Channel(this.eqs4, this.crossover4, 0.0f, 0.0f, MuteStatus.UN_MUTE, Phase.POSITIVE_PHASE);
        Channel channel5 = new Channel(this.eqs5, this.crossover5, 0.0f, 0.0f, MuteStatus.UN_MUTE, Phase.POSITIVE_PHASE);
        Channel channel6 = new Channel(this.eqs6, this.crossover6, 0.0f, 0.0f, MuteStatus.UN_MUTE, Phase.POSITIVE_PHASE);
        Channel channel7 = new Channel(this.eqs7, this.crossover7, 0.0f, 0.0f, MuteStatus.UN_MUTE, Phase.POSITIVE_PHASE);
        Channel channel8 = new Channel(this.eqs8, this.crossover8, 0.0f, 0.0f, MuteStatus.UN_MUTE, Phase.POSITIVE_PHASE);
        this.channels = new Channel[8];
        this.channels[0] = channel1;
        this.channels[1] = channel2;
        this.channels[2] = channel3;
        this.channels[3] = channel4;
        this.channels[4] = channel5;
        this.channels[5] = channel6;
        this.channels[6] = channel7;
        this.channels[7] = channel8;
    }

    /**
     * When crc and crc2 differ, resets to defaults and returns false without reading anything
     * else. Otherwise it relies on channels being built already, with each eqArray no longer than
     * the matching peq16 or peq78 row.
     */
    public boolean buildFromDspCeoff(DspCeoff dspCoeff) {
        if (dspCoeff.crc != dspCoeff.crc2) {
            initProfile();
            return false;
        }
        // Any peq_bypass value other than 1 enables EQ.
        this.eqEnable = dspCoeff.peq_bypass != 1;
        float[][][] peq16 = dspCoeff.peq16;
        float[][][] peq78 = dspCoeff.peq78;
        int i;
        int j;
        // EQ for the first six channels is read whatever channelNumber is.
        for (i = 0; i < 6; i++) {
            for (j = 0; j < this.channels[i].eqArray.length; j++) {
                Eq eq = new Eq();
                // The int casts truncate toward zero, so a gain of -3.7 becomes -3 and a frequency
                // of 99.9 becomes 99.
                eq.eqGain = (int) peq16[i][j][0];
                eq.eqFactor = peq16[i][j][1];
                eq.freq = (int) peq16[i][j][2];
                // A band whose frequency falls outside EQ_FREQ_MIN..EQ_FREQ_MAX is replaced by the
                // default band for that index, with gain 0 and factor 5.8.
                if (eq.freq < DSPConstants.EQ_FREQ_MIN || eq.freq > DSPConstants.EQ_FREQ_MAX) {
                    eq = new Eq(0, 5.8f, DSPConstants.EQ_FREQS[j]);
                }
                this.channels[i].eqArray[j] = eq;
            }
            LogUtil.d(TAG, "eqArray" + i + ":" + Arrays.toString(this.channels[i].eqArray));
        }
        if (this.channelNumber == 8) {
            for (i = 0; i < 2; i++) {
                for (j = 0; j < this.channels[i + 6].eqArray.length; j++) {
                    Eq eq = new Eq();
                    eq.eqGain = (int) peq78[i][j][0];
                    eq.eqFactor = peq78[i][j][1];
                    eq.freq = (int) peq78[i][j][2];
                    if (eq.freq < DSPConstants.EQ_FREQ_MIN || eq.freq > DSPConstants.EQ_FREQ_MAX) {
                        eq = new Eq(0, 5.8f, DSPConstants.EQ_FREQS[j]);
                    }
                    this.channels[i + 6].eqArray[j] = eq;
                }
                LogUtil.d(TAG, "eqArray" + (i + 6) + ":" + Arrays.toString(this.channels[i + 6].eqArray));
            }
        }
        // Each cross_over row holds, in order, the HP frequency, the LP frequency, the filter
        // type, a bypass code and the HP and LP slopes. The bypass code uses the same values that
        // buildWriteStruct writes.
        int[][] crossOver = dspCoeff.cross_over;
        for (i = 0; i < this.channelNumber; i++) {
            // A new Crossover replaces the channel's previous one, and its setters clamp each
            // value, so an HP frequency of 0 becomes 20.
            Crossover crossover = new Crossover();
            crossover.setHPFs(crossOver[i][0]);
            crossover.setLPFs(crossOver[i][1]);
            // Both filters take their type from index 2.
            crossover.setHpType(crossOver[i][2]);
            crossover.setLpType(crossOver[i][2]);
            crossover.setHPSlope(crossOver[i][4]);
            crossover.setLPSlope(crossOver[i][5]);
            crossover.setHpBypass(crossover.getHPSlope() == 0 ? 1 : 0);
            crossover.setLpBypass(crossover.getLPSlope() == 0 ? 1 : 0);
            // The bypass code decides the final state. Codes 1 and 4 bypass HP with slope 1, codes
            // 1 and 2 bypass LP with slope 1, and otherwise the stored slope is kept with bypass
            // off. For example, code 2 with slopes 3 and 3 gives an active HP at slope 3 and a
            // bypassed LP at slope 1. Code 3 with an HP slope of 0 keeps slope 0 with bypass off.
            if (crossOver[i][3] == 1 || crossOver[i][3] == 4) {
                crossover.setHPSlope(1);
                // Must come after setHPSlope(1), which clears bypass as a side effect.
                crossover.setHpBypass(1);
            } else {
                crossover.setHPSlope(crossOver[i][4]);
                crossover.setHpBypass(0);
            }
            if (crossOver[i][3] == 1 || crossOver[i][3] == 2) {
                crossover.setLPSlope(1);
                crossover.setLpBypass(1);
            } else {
                crossover.setLPSlope(crossOver[i][5]);
                crossover.setLpBypass(0);
            }
            LogUtil.d(TAG, "crossover" + i + ":" + crossover);
            this.channels[i].crossover = crossover;
        }
        float[] gain = dspCoeff.gain;
        LogUtil.d(TAG, "gain :" + Arrays.toString(gain));
        for (i = 0; i < this.channelNumber; i++) {
            // gain and mute are offset by one, because slot 0 belongs to the main output. Gain is
            // kept within -60..12; for example, -75 becomes -60 and 13 becomes 12.
            this.channels[i].gain = gain[i + 1];
            if (this.channels[i].gain < -60.0f) {
                this.channels[i].gain = -60.0f;
            }
            if (this.channels[i].gain > 12.0f) {
                this.channels[i].gain = 12.0f;
            }
        }
        int[] mute = dspCoeff.mute;
        LogUtil.d(TAG, "mute :" + Arrays.toString(mute));
        // Index 0 is the main output; only 0 mutes, and any other value unmutes.
        this.mainVolumeMute = mute[0] == 0 ? MuteStatus.MUTE : MuteStatus.UN_MUTE;
        for (i = 0; i < this.channelNumber; i++) {
            this.channels[i].mute = mute[i + 1] == 0 ? MuteStatus.MUTE : MuteStatus.UN_MUTE;
        }
        float[] delay = dspCoeff.delay;
        LogUtil.d(TAG, "delay :" + Arrays.toString(delay));
        for (i = 0; i < this.channelNumber; i++) {
            // Delay is indexed from 0, unlike gain and mute.
            this.channels[i].delay = delay[i];
        }
        int[] phase = dspCoeff.phase;
        LogUtil.d(TAG, "phase :" + Arrays.toString(phase));
        for (i = 0; i < this.channelNumber; i++) {
            // Only 1 maps to positive; 0 or any other value becomes -1.
            this.channels[i].phase = phase[i] == 1 ? Phase.POSITIVE_PHASE : Phase.NEGATIVE_PHASE;
        }
        int[] outputMap = dspCoeff.outputmap;
        for (i = 0; i < this.channelNumber; i++) {
        }
        LogUtil.d(TAG, "output :" + Arrays.toString(outputMap));
        int[] chMode = dspCoeff.CH_Mode;
        // A single entry other than 2 is enough to clear the flag.
        for (i = 0; i < dspCoeff.CH_Mode.length; i++) {
            if (chMode[i] != 2) {
                this.isJoinDebugMode = false;
            }
        }
        LogUtil.d(TAG, "source :" + dspCoeff.source + ", currChannel :" + dspCoeff.channel + ",crc:" + dspCoeff.crc);
        // Stored only when the CRC check has passed.
        this.crc = dspCoeff.crc;
        return true;
    }

    /**
     * Builds a fresh DspCeoff from the current channels and writes into its arrays directly, so
     * they must already be allocated when it is constructed.
     */
    public DspCeoff buildWriteStruct() {
        int i;
        int j;
        DspCeoff dspCoeff = new DspCeoff();
        dspCoeff.flag = 3;
        for (i = 0; i < 6; i++) {
            Channel channel = this.channels[i];
            // Channels pair up in peq166: channels 0 and 1 go to row 0, 2 and 3 to row 1, and 4
            // and 5 to row 2. The odd channel is written second, so its bands are the ones left in
            // the row.
            int k = i / 2;
            for (j = 0; j < channel.eqArray.length; j++) {
                Eq eq = channel.eqArray[j];
                dspCoeff.peq16[i][j][0] = eq.eqGain;
                dspCoeff.peq16[i][j][1] = eq.eqFactor;
                dspCoeff.peq16[i][j][2] = eq.freq;
                dspCoeff.peq166[k][j][0] = eq.eqGain;
                dspCoeff.peq166[k][j][1] = eq.eqFactor;
                dspCoeff.peq166[k][j][2] = eq.freq;
            }
        }
        if (this.channelNumber == 8) {
            for (i = 0; i < 2; i++) {
                Channel channel = this.channels[i + 6];
                for (j = 0; j < channel.eqArray.length; j++) {
                    Eq eq = channel.eqArray[j];
                    dspCoeff.peq78[i][j][0] = eq.eqGain;
                    dspCoeff.peq78[i][j][1] = eq.eqFactor;
                    dspCoeff.peq78[i][j][2] = eq.freq;
                    // i / 2 is 0 for both i = 0 and i = 1, so peq788 row 0 ends up holding channel
                    // 8's bands.
                    dspCoeff.peq788[i / 2][j][0] = eq.eqGain;
                    dspCoeff.peq788[i / 2][j][1] = eq.eqFactor;
                    dspCoeff.peq788[i / 2][j][2] = eq.freq;
                }
            }
        }
        for (i = 0; i < this.channelNumber; i++) {
            Crossover crossover = this.channels[i].crossover;
            dspCoeff.cross_over[i][0] = crossover.getHPFs();
            dspCoeff.cross_over[i][1] = crossover.getLPFs();
            // Only the HP type is written; there is no slot in the row for the LP type.
            dspCoeff.cross_over[i][2] = crossover.getHPType();
            // 1: both bypassed, 2: LP bypassed, 4: HP bypassed, 3: none bypassed
            if (crossover.getHPBypass() == 1 && crossover.getLPBypass() == 1) {
                dspCoeff.cross_over[i][3] = 1;
            } else if (crossover.getLPBypass() == 1) {
                dspCoeff.cross_over[i][3] = 2;
            } else if (crossover.getHPBypass() == 1) {
                dspCoeff.cross_over[i][3] = 4;
            } else {
                dspCoeff.cross_over[i][3] = 3;
            }
            dspCoeff.cross_over[i][4] = crossover.getHPSlope();
            dspCoeff.cross_over[i][5] = crossover.getLPSlope();
            // Gain and mute move up one slot to match the read side, while delay and phase use the
            // channel index directly.
            dspCoeff.gain[i + 1] = this.channels[i].gain;
            dspCoeff.mute[i + 1] = this.channels[i].mute;
            dspCoeff.delay[i] = this.channels[i].delay;
            dspCoeff.phase[i] = this.channels[i].phase;
        }
        for (i = 0; i < dspCoeff.CH_Mode.length; i++) {
            // Every CH_Mode entry is written as 0, so reading this structure back in clears
            // isJoinDebugMode.
            dspCoeff.CH_Mode[i] = 0;
        }
        // These two fields mirror the reads in buildFromDspCeoff: 0 from MuteStatus mutes, and a
        // disabled EQ becomes peq_bypass 1.
        dspCoeff.mute[0] = this.mainVolumeMute;
        dspCoeff.peq_bypass = this.eqEnable ? 0 : 1;
        dspCoeff.source = 6;
        dspCoeff.channel = 9;
        return dspCoeff;
    }

    public String toString() {
        return "Profile{source=" + this.source + ", mainVolume=" + this.mainVolume + ", subVolume=" + this.subVolume + ", scene=" + this.scene + ", sceneState=" + Arrays.toString(this.sceneState) + ", mainVolumeMute=" + this.mainVolumeMute + '}';
    }
}
