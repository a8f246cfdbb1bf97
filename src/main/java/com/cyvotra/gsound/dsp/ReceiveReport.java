package com.cyvotra.gsound.dsp;

/**
 * What AppUtils.DSP_ParseRespone found in the bytes received so far. iSignal and iType stay 0
 * until a whole dump frame is in; then iSignal is 1, iType the frame's command code and
 * file.file_dat its data. dspCeoff is filled by the caller.
 */
public class ReceiveReport {
    public int iSignal;
    public int iType;
    public DspFile file = new DspFile();
    public DspCeoff dspCeoff;

    /**
     * The data of a dump frame: the DspCeoff bytes.
     */
    public static class DspFile {
        public byte[] file_dat;
    }
}
