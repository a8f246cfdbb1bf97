package com.cyvotra.gsound.dsp;

/**
 * One settings set of the amplifier, as the profile dump and a .ceoff file hold it. Each peq band
 * is {gain dB, Q, frequency Hz}. gain and mute have the main output in slot 0 and channels 1..8
 * after it; delay, phase, outputmap and CH_Mode have one slot a channel. cross_over rows are
 * {HP fs, LP fs, type, bypass code, HP slope, LP slope}, as Profile writes them.
 */
public class DspCeoff {
    public int flag;
    /**
     * The CRC stored in the bytes.
     */
    public long crc;
    /**
     * The CRC that parseDspCeoff computes over the bytes; it is not stored.
     */
    public long crc2;
    public int peq_bypass;
    public float[][][] peq16 = new float[6][31][3];
    public float[][][] peq78 = new float[2][11][3];
    public float[][][] peq166 = new float[3][31][3];
    public float[][][] peq788 = new float[1][11][3];
    public int[][] cross_over = new int[8][6];
    public float[] gain = new float[9];
    public int[] mute = new int[9];
    public float[] delay = new float[8];
    public int[] phase = new int[8];
    public int[] outputmap = new int[8];
    public int[] CH_Mode = new int[8];
    public int source;
    public int channel;
}
