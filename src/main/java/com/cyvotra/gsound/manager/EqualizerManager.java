/*
 * Builds the frequency-response curve a profile shows for one channel. It samples frequency points
 * at a fixed 48000 rate and writes the high-pass and low-pass crossover curves into the profile's
 * shared HP and LP arrays. It then sums those with every EQ band's curve into the channel's
 * current Y array. All results are written into the passed Profile, which is also returned.
 */
package com.cyvotra.gsound.manager;

import com.cyvotra.gsound.dsp.DspCommandManager;
import com.cyvotra.gsound.entity.Crossover;
import com.cyvotra.gsound.entity.Eq;
import com.cyvotra.gsound.entity.Profile;

import java.util.Arrays;

public class EqualizerManager {

    private static final String TAG = EqualizerManager.class.getSimpleName();

    private DspCommandManager commandManager = null;

	public EqualizerManager() {
        commandManager = new DspCommandManager();
    }

    /**
     * buff_len sets the sample count, but the profile's yAxisHP, yAxisLP and per-channel axis
     * arrays drive the copy loops, so they must not be longer than it. A bypass flag of 1 zeroes
     * that crossover curve, so it adds nothing to the sum.
     */
    public Profile countAxisXY(int channel, boolean eqBypass, int buff_len, Profile current){
        double freq = 48000.0;
        double[] freqDots = new double[buff_len];
        commandManager.getFreqDots(freq, buff_len, freqDots);
        double[] yAxis = new double[buff_len];
        double[] yAxisHP = new double[buff_len];
        double[] yAxisLP = new double[buff_len];

        Crossover crossover = current.channels[channel].crossover;
        // hp
        if(crossover.getHPBypass() == 1) {
            Arrays.fill(current.yAxisHP, 0);
        } else {
            commandManager.genFilter(2, freq, crossover.getHPFs(), crossover.getHPSlope(), crossover.getHPType(), buff_len, freqDots, yAxisHP);
            for (int i = 0; i < current.yAxisHP.length; i++) {
                current.yAxisHP[i] = yAxisHP[i];
            }
        }
        // lp
        if(crossover.getLPBypass() == 1) {
            Arrays.fill(current.yAxisLP, 0);
        } else {
            commandManager.genFilter(1, freq, crossover.getLPFs(), crossover.getLPSlope(), crossover.getLPType(), buff_len, freqDots, yAxisLP);
            for (int i = 0; i < current.yAxisLP.length; i++) {
                current.yAxisLP[i] = yAxisLP[i];
            }
        }

        // With EQ bypassed the channel's curve is all zero, crossover included, and xAxisCurrent
        // keeps its old values.
        if(eqBypass) {
            Arrays.fill(current.yAxisCurrent[channel], 0);
        }
        else {
            for(int j=0; j<current.channels[channel].eqArray.length; j++) {
                Eq eq = current.channels[channel].eqArray[j];
                commandManager.getPeqDots(freq, eq.freq, eq.eqGain, eq.eqFactor, freqDots, yAxis, buff_len);
                for (int i=0; i<current.xAxisCurrent[channel].length; i++) {
                    // The first band seeds each point with LP plus HP before adding its own curve.
                    // For example, LP -3, HP 0 and two bands giving 2 and 1 yield -3+0+2+1 = 0.
                    // With an empty eqArray this loop never runs and the previous curve stays.
                    if(j==0) {
                        current.xAxisCurrent[channel][i] = freqDots[i];
                        current.yAxisCurrent[channel][i] = current.yAxisLP[i] + current.yAxisHP[i];
                    }
                    current.yAxisCurrent[channel][i] = current.yAxisCurrent[channel][i] + yAxis[i];
                }
            }
        }

        return current;
    }
}
