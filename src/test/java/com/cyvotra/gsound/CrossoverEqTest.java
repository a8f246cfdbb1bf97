package com.cyvotra.gsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvotra.gsound.dsp.DspCommandManager;
import com.cyvotra.gsound.entity.Profile;
import com.cyvotra.gsound.host.Amplifier;
import com.cyvotra.gsound.ui.activity.MainActivity;
import com.dps.gsound.R;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The crossover and equalizer pages, from the synced app to the amplifier stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CrossoverEqTest {

    private AppHost host;
    private Amplifier amp;
    private MainActivity main;
    private Profile profile;

    private View open(int tab) throws Exception {
        host = new AppHost();
        main = host.launchSynced();
        amp = host.amplifier;
        profile = GsoundApplication.get().profile;
        AppHost.openTab(main, tab);
        return page();
    }

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    private View page() {
        return main.getFragmentManager().findFragmentById(R.id.container).getView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Touches a field and types into it. */
    private static void type(View parent, int field, String text) {
        TextView edit = parent.findViewById(field);
        edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AppHost.idleFor(50);
        edit.setText(text);
    }

    /** A tap on the page body: the page commits the field being typed. */
    private void tapPage() {
        page().findViewById(R.id.contentView).performClick();
    }

    /**
     * Waits for the to-th frame of cmd and gives frames from..to-1, decoded and sorted (pairs go
     * out from two threads): HPF/LPF ch/bypass/fs/slope, EQ ch/band/freq/Q*100/gain, delay
     * ch/0.01 ms.
     */
    private String sent(byte cmd, int from, int to) throws Exception {
        List<byte[]> frames = await(cmd, to).subList(from, to);
        String[] decoded = new String[frames.size()];
        for (int i = 0; i < decoded.length; i++) {
            byte[] f = frames.get(i);
            decoded[i] = f[3] + "/" + (cmd == DspCommandManager.CMD_DELAY ? u16(f, 4)
                    : cmd == DspCommandManager.CMD_EQ ? f[4] + "/" + u16(f, 5) + "/" + u16(f, 7) + "/" + f[9]
                    : f[4] + "/" + u16(f, 5) + "/" + f[7]);
        }
        Arrays.sort(decoded);
        return String.join(" ", decoded);
    }

    private List<byte[]> await(byte cmd, int count) throws Exception {
        AppHost.idleUntil(() -> amp.commands(cmd).size() >= count);
        return amp.commands(cmd);
    }

    private static int u16(byte[] frame, int at) {
        return ((frame[at] & 0xFF) << 8) | (frame[at + 1] & 0xFF);
    }

    /** The curve of channel ch at the first computed frequency at or above hz. */
    private double curve(int ch, double hz) {
        int i = 0;
        while (profile.xAxisCurrent[ch][i] < hz) {
            i++;
        }
        return profile.yAxisCurrent[ch][i];
    }

    @Test
    public void crossoverSlopeAndTypedFrequencyReachBothChannelsOfThePair() throws Exception {
        View front = open(R.id.tabSecond).findViewById(R.id.crossoverChItem1);
        front.findViewById(R.id.hpSlopeBtn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals("24 dB/Oct", text(front, R.id.hpSlopeBtn));
        // a new profile's high-pass sits at the bottom of the band and passes it
        assertEquals("0/0/20/4 1/0/20/4", sent(DspCommandManager.CMD_HPF, 0, 2));
        assertTrue(curve(0, 100) > -0.1);

        type(front, R.id.hpFreqEdit, "1000");
        tapPage();
        assertEquals("0/0/1000/4 1/0/1000/4", sent(DspCommandManager.CMD_HPF, 2, 4));
        assertEquals("1000", text(front, R.id.hpFreqEdit));
        assertEquals(1000, profile.channels[1].crossover.getHPFs());
        assertSame(profile.channels[0].crossover, profile.channels[1].crossover);
        // 24 dB/Oct high-pass at 1 kHz: far down below, about -3..-6 dB at 1 kHz, flat above.
        assertTrue(curve(0, 20) < -100);
        assertTrue(curve(0, 1000) < -2 && curve(0, 1000) > -7);
        assertTrue(curve(0, 10000) > -0.1);
    }

    @Test
    public void crossoverStepsAndClampsCommitOnFocusChangeAndLeavingThePage() throws Exception {
        View rear = open(R.id.tabSecond).findViewById(R.id.crossoverChItem2);
        View sub = page().findViewById(R.id.crossoverChItem3);
        assertEquals("80 24 dB/Oct", text(sub, R.id.lpFreqEdit) + " " + text(sub, R.id.lpSlopeBtn));
        sub.findViewById(R.id.lpUpImage).performClick();
        assertEquals("4/0/81/4 5/0/81/4", sent(DspCommandManager.CMD_LPF, 0, 2));
        assertTrue(curve(4, 1000) < -40);

        // Touching another field commits the one typed before, clamped to 20000.
        type(sub, R.id.lpFreqEdit, "50000");
        type(rear, R.id.lpFreqEdit, "5");
        assertEquals("4/0/20000/4 5/0/20000/4", sent(DspCommandManager.CMD_LPF, 2, 4));
        assertEquals("20000", text(sub, R.id.lpFreqEdit));
        assertTrue(curve(4, 1000) > -1);

        // Leaving the page commits the pending field, clamped to 20 (the LP is bypassed after sync).
        AppHost.openTab(main, R.id.tabThird);
        assertEquals("2/1/20/1 3/1/20/1", sent(DspCommandManager.CMD_LPF, 4, 6));
        assertEquals("20", text(rear, R.id.lpFreqEdit));
        assertEquals(20, profile.channels[3].crossover.getLPFs());
    }

    private View band(int position) {
        RecyclerView list = page().findViewById(R.id.recyclerView);
        list.scrollToPosition(position);
        AppHost.idleFor(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A user drag on a band's seek bar through the given positions (gain + 18). */
    private void drag(int position, int... progress) {
        SeekBar bar = band(position).findViewById(R.id.verticalSeekBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        for (int p : progress) {
            listener.onProgressChanged(bar, p, true);
        }
        listener.onStopTrackingTouch(bar);
        AppHost.idleFor(50);
    }

    @Test
    public void equalizerPairBandGainBySeekBarAndButtons() throws Exception {
        RecyclerView list = open(R.id.tabThird).findViewById(R.id.recyclerView);
        assertEquals(31, list.getAdapter().getItemCount());
        // A band chosen on Front is no target of +/- once Rear (nothing chosen) shows.
        drag(4, 19);
        assertEquals("0/5/50/580/1 1/5/50/580/1", sent(DspCommandManager.CMD_EQ, 0, 2));
        page().findViewById(R.id.channelRearRadio).performClick();
        AppHost.idleFor(50);
        assertEquals(2, profile.currChannel);
        page().findViewById(R.id.gainUpImage).performClick();
        assertEquals(1, profile.channels[0].eqArray[4].eqGain);
        assertEquals("4 200Hz", text(band(10), R.id.eqGainText) + " " + text(band(10), R.id.frequencyValue));

        drag(10, 25);
        assertEquals("2/11/200/580/7 3/11/200/580/7", sent(DspCommandManager.CMD_EQ, 2, 4));
        page().findViewById(R.id.gainUpImage).performClick();
        assertEquals("2/11/200/580/8 3/11/200/580/8", sent(DspCommandManager.CMD_EQ, 4, 6));
        AppHost.idleFor(50);
        assertEquals("8", text(band(10), R.id.eqGainText));
        assertEquals(8, profile.channels[2].eqArray[10].eqGain);
        assertEquals(8, profile.channels[3].eqArray[10].eqGain);
        // The rear curve peaks at the band; the sub curve shows its 80 Hz low-pass.
        assertEquals(8, curve(2, 200), 0.3);
        assertTrue(curve(4, 1000) < -40);
    }

    @Test
    public void equalizerGainClampsAndTypedQ() throws Exception {
        open(R.id.tabThird);
        // Nothing is sent for +/- with no band selected, nor for a drag jumping more than 4 steps.
        page().findViewById(R.id.gainUpImage).performClick();
        drag(0, 30);
        assertEquals("0", text(band(0), R.id.eqGainText));
        drag(0, 22, 26, 30);
        sent(DspCommandManager.CMD_EQ, 0, 6);
        // + at 12 sends nothing, - gives 11.
        page().findViewById(R.id.gainUpImage).performClick();
        page().findViewById(R.id.gainDownImage).performClick();
        assertEquals("0/1/20/580/11 1/1/20/580/11", sent(DspCommandManager.CMD_EQ, 6, 8));

        // Q is typed, clamped to 0.5..9 and committed when the user taps the page.
        type(band(5), R.id.eqFactorEditText, "12");
        tapPage();
        assertEquals("0/6/63/900/0 1/6/63/900/0", sent(DspCommandManager.CMD_EQ, 8, 10));
        assertEquals("9.0", text(band(5), R.id.eqFactorEditText));
        type(band(5), R.id.eqFactorEditText, "0.2");
        tapPage();
        assertEquals("0/6/63/50/0 1/6/63/50/0", sent(DspCommandManager.CMD_EQ, 10, 12));
        assertEquals(0.5f, profile.channels[1].eqArray[5].eqFactor, 0);
        // A band far along the list keeps the Q typed into it.
        type(band(19), R.id.eqFactorEditText, "2");
        tapPage();
        assertEquals("0/20/1600/200/0 1/20/1600/200/0", sent(DspCommandManager.CMD_EQ, 12, 14));
    }

    @Test
    public void equalizerResetAndBypassResendEverything() throws Exception {
        TextView bypass = open(R.id.tabThird).findViewById(R.id.byPassButton);
        page().findViewById(R.id.resetButton).performClick();
        sent(DspCommandManager.CMD_EQ, 0, 6 * 31);
        AppHost.idleUntil(this::quiet);
        assertEquals(0, profile.channels[2].eqArray[10].eqGain);
        int[] bands = new int[8];
        for (byte[] f : amp.commands(DspCommandManager.CMD_EQ)) {
            assertEquals("gain", 0, f[9]);
            bands[f[3]]++;
        }
        assertEquals("[31, 31, 31, 31, 31, 31, 0, 0]", Arrays.toString(bands));
        assertEquals(6, amp.commands(DspCommandManager.CMD_GAIN).size());

        bypass.performClick();
        assertEquals(1, await(DspCommandManager.CMD_EQ_BYPASS, 1).get(0)[3]);
        assertEquals("0/0 1/0 2/0 3/0 4/0 5/0", sent(DspCommandManager.CMD_DELAY, 0, 6));
        assertEquals(main.getResources().getColor(R.color.main_color), bypass.getCurrentTextColor());
        bypass.performClick();
        assertEquals("0/0 1/150 2/0 3/0 4/0 5/0", sent(DspCommandManager.CMD_DELAY, 6, 12));
        assertEquals(0, await(DspCommandManager.CMD_EQ_BYPASS, 2).get(1)[3]);
    }

    private int quietSize = -1;
    private long quietSince;

    /** True once no command has come for 200 ms. */
    private boolean quiet() {
        if (amp.commands().size() != quietSize) {
            quietSize = amp.commands().size();
            quietSince = System.currentTimeMillis();
        }
        return System.currentTimeMillis() - quietSince > 200;
    }
}
