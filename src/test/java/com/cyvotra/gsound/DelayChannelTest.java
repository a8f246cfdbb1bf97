/*
 * Drives the delay and channel pages of a synced MainActivity through their tiles, control dialogs
 * and buttons. Each step is checked three ways: what the tiles show, what the shared Profile
 * holds, and which DELAY or GAIN frames the Amplifier recorded. open builds a fresh AppHost for
 * each test and close shuts it, so every test starts from the synced defaults. On those defaults
 * front right is delayed 1.5 ms and front left sits at -6 dB. Frames are compared through sent,
 * which waits for a count and sorts the decoded text. The auto-calculate test also runs
 * AutoCalculateActivity by hand and hands its result back to MainActivity.
 */
package com.cyvotra.gsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvotra.gsound.dsp.DspCommandManager;
import com.cyvotra.gsound.entity.Profile;
import com.cyvotra.gsound.host.Amplifier;
import com.cyvotra.gsound.storage.DspPreferenceUtil;
import com.cyvotra.gsound.ui.activity.AutoCalculateActivity;
import com.cyvotra.gsound.ui.activity.MainActivity;
import com.cyvotra.gsound.ui.diglog.DelayChannelControlDialog;
import com.dps.gsound.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The delay page (with AutoCalculateActivity) and the channel page, from the synced app to the
 * amplifier stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DelayChannelTest {

    /**
     * The index is the channel number: 0 front left, 1 front right, 2 rear left, 3 rear right,
     * then the two sub tiles. tile(ch) and tiles() depend on this order matching the profile's
     * channels.
     */
    private static final int[] TILES = {R.id.fl_customise_left, R.id.fr_customise_right, R.id.rl_customise_left,
            R.id.rr_customise_right, R.id.sub_customise_bottom_left, R.id.sub_customise_bottom_right};

    /**
     * Set by open and still null if a test fails before it, which is why close checks it.
     */
    private AppHost host;
    private Amplifier amp;
    private MainActivity main;
    private Profile profile;

    /**
     * Must be the first call in each test, since every helper reads main, amp and profile. The
     * profile is fetched after launchSynced returns.
     */
    private void open(int tab) throws Exception {
        host = new AppHost();
        main = host.launchSynced();
        amp = host.amplifier;
        profile = GsoundApplication.get().profile;
        AppHost.openTab(main, tab);
    }

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    /**
     * The container's fragment is looked up on every call, so after openTab switches pages this
     * returns the new page and never a stale view.
     */
    private View page() {
        return main.getFragmentManager().findFragmentById(R.id.container).getView();
    }

    /**
     * Only for tiles on the current page. AutoCalculateActivity's tiles are found by id on that
     * activity instead.
     */
    private View tile(int ch) {
        return page().findViewById(TILES[ch]);
    }

    /** A tile's (or dialog's) value and second value: delay/distance or gain/phase. */
    private static String shown(View view) {
        // Joins text_db and text_angle with a slash, e.g. "1.520/51.680" for delay in ms and
        // distance in cm, or "0.5/180°" for gain and phase. The dialog uses the same ids, so the
        // dialog's decor view can be passed as well.
        return ((TextView) view.findViewById(R.id.text_db)).getText() + "/"
                + ((TextView) view.findViewById(R.id.text_angle)).getText();
    }

    private static String db(View tile) {
        return ((TextView) tile.findViewById(R.id.text_db)).getText().toString();
    }

    private String tiles() {
        String[] shown = new String[6];
        for (int i = 0; i < 6; i++) {
            shown[i] = shown(tile(i));
        }
        // Six values in TILES order, space separated, so one assertEquals covers the whole page.
        return String.join(" ", shown);
    }

    /** Taps a tile's value: its control dialog opens. */
    private static Dialog dialog(View tile) {
        // The assertion fails if the latest dialog is of another kind or is no longer showing.
        tile.findViewById(R.id.dbAngleLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DelayChannelControlDialog && dialog.isShowing());
        return dialog;
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /** The user drags the dialog's seek bar to progress. */
    private static void seek(Dialog dialog, int progress) {
        SeekBar bar = dialog.findViewById(R.id.delayChannelSeekBar);
        bar.setProgress(progress);
        // setProgress from code reports fromUser as false, so the listener is called directly with
        // true to make the dialog treat it as a user drag.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    /**
     * Waits for the to-th frame of cmd and gives frames from..to-1 decoded and sorted (a burst
     * goes out from several threads): delay ch/0.01 ms, gain ch/0.1 dB/mute/phase.
     */
    private String sent(byte cmd, int from, int to) throws Exception {
        // Waits for at least to frames. Frames arriving after that are outside the sublist and
        // ignored.
        AppHost.idleUntil(() -> amp.commands(cmd).size() >= to);
        List<byte[]> frames = amp.commands(cmd).subList(from, to);
        String[] decoded = new String[frames.size()];
        for (int i = 0; i < decoded.length; i++) {
            byte[] f = frames.get(i);
            // Bytes 4 and 5 are read big-endian and cast to short, so negative values keep their
            // sign. For gain, bytes 6 and 7 follow: -6 dB on channel 0 with both bytes zero
            // decodes as "0/-60/0/0".
            decoded[i] = f[3] + "/" + (short) (((f[4] & 0xFF) << 8) | (f[5] & 0xFF))
                    + (cmd == DspCommandManager.CMD_GAIN ? "/" + f[6] + "/" + f[7] : "");
        }
        // Frames of one burst come from several threads, so only the sorted set is compared.
        Arrays.sort(decoded);
        return String.join(" ", decoded);
    }

    @Test
    public void delayPageShowsEditsMutesAndResetsTheChannels() throws Exception {
        open(R.id.tabFourth);
        // Distance is delay times 34 cm per ms: 1.5 ms shows as 51 cm.
        assertEquals("0.000/0.000 1.500/51.000 0.000/0.000 0.000/0.000 0.000/0.000 0.000/0.000", tiles());
        Dialog dialog = dialog(tile(1));
        // One step is 0.02 ms: 1.500 becomes 1.520, and 1.52 × 34 gives 51.680.
        click(dialog, R.id.dbAngleAddImage);
        assertEquals("1.520/51.680", shown(dialog.getWindow().getDecorView()));
        click(dialog, R.id.confirmBtn);
        // Delay goes out in 0.01 ms units, so 1.52 ms is sent as 152.
        assertEquals("1/152", sent(DspCommandManager.CMD_DELAY, 0, 1));
        assertEquals("1.520/51.680", shown(tile(1)));
        assertEquals(1.52f, profile.channels[1].delay, 0);

        // The speaker icon toggles mute only. The frame keeps channel 0's -60 and carries 0 in the
        // mute byte, matching profile mute 0.
        tile(0).findViewById(R.id.speaker_icon).performClick();
        assertEquals("0/-60/0/0", sent(DspCommandManager.CMD_GAIN, 0, 1));
        assertEquals(0, profile.channels[0].mute);

        // Reset on the delay page zeroes all six delays. It also resends all six gains: the mute
        // byte returns to 1 and channel 0 keeps its -6 dB.
        page().findViewById(R.id.resetButton).performClick();
        assertEquals("0/0 1/0 2/0 3/0 4/0 5/0", sent(DspCommandManager.CMD_DELAY, 1, 7));
        assertEquals("0/-60/1/0 1/0/1/0 2/0/1/0 3/0/1/0 4/0/1/0 5/0/1/0", sent(DspCommandManager.CMD_GAIN, 1, 7));
        assertEquals("0.000/0.000 0.000/0.000 0.000/0.000 0.000/0.000 0.000/0.000 0.000/0.000", tiles());
        assertEquals(0f, profile.channels[1].delay, 0);
        assertEquals(1, profile.channels[0].mute);
    }

    /**
     * Native graphics gives real text layout, so the ellipsis checks and the png capture below
     * measure rendered text.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void autoCalculateKeepsDistancesAndDelaysEachChannelToTheFarthest() throws Exception {
        open(R.id.tabFourth);
        page().findViewById(R.id.autoCalculateBtn).performClick();
        // The request is kept so that its intent both builds the activity and matches the result
        // delivered later.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AutoCalculateActivity.class.getName(), request.intent.getComponent().getClassName());
        // Robolectric does not launch the started activity, so it is built and set up from the
        // captured intent.
        Activity auto = Robolectric.buildActivity(AutoCalculateActivity.class, request.intent).setup().get();
        View sub = auto.findViewById(R.id.sub_customise_bottom_left);
        assertEquals("0", db(sub));

        // Distances in cm, 0..510 by seek bar or by 1: each is kept at once.
        Dialog dialog = dialog(auto.findViewById(R.id.fl_customise_left));
        // 510 cm is the top of the distance range.
        seek(dialog, 510);
        click(dialog, R.id.confirmBtn);
        dialog = dialog(sub);
        // 101 by the seek bar plus one step gives 102. The assertion below shows the value is
        // already stored in preferences before calculating.
        seek(dialog, 101);
        click(dialog, R.id.dbAngleAddImage);
        click(dialog, R.id.confirmBtn);
        assertEquals(102, DspPreferenceUtil.getInt(auto, "SUBL_auto_delay"));

        auto.findViewById(R.id.calculateBtn).performClick();
        assertTrue(auto.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(auto).getResultCode());
        Intent result = shadowOf(auto).getResultIntent();
        assertEquals("[510, 0, 0, 0, 102, 0]", Arrays.toString(result.getIntArrayExtra("distance_arrays")));
        // Delivering RESULT_OK to main is what makes it compute and send the delays.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        // each channel waits for the farthest (front left): the sub at 102 cm by 408 cm
        assertEquals("0/0 1/1500 2/1500 3/1500 4/1200 5/1500", sent(DspCommandManager.CMD_DELAY, 0, 6));
        assertEquals("0.000/0.000 15.000/510.000 15.000/510.000 15.000/510.000 12.000/408.000 15.000/510.000",
                tiles());
        assertEquals(15f, profile.channels[3].delay, 0);
        // The values show whole with their unit on every tile.
        AppHost.idleFor(100);
        // Saves a screenshot under target/screens. This needs the native graphics mode set on the
        // test.
        AppHost.png(main.getWindow().getDecorView(), new File("target/screens"), "delay-auto-calculated.png");
        for (int ch = 0; ch < 6; ch++) {
            TextView unit = tile(ch).findViewById(R.id.text_angle_unit);
            assertEquals("CM", unit.getText().toString());
            assertEquals(0, unit.getLayout().getEllipsisCount(0));
            assertEquals(0, ((TextView) tile(ch).findViewById(R.id.text_angle)).getLayout().getEllipsisCount(0));
        }

        // The distances come back next time; closing returns nothing and changes nothing.
        Activity again = Robolectric.buildActivity(AutoCalculateActivity.class, request.intent).setup().get();
        // The new activity reads back the stored distances: 510 for front left and 102 for the
        // sub.
        assertEquals("510", db(again.findViewById(R.id.fl_customise_left)));
        assertEquals("102", db(again.findViewById(R.id.sub_customise_bottom_left)));
        again.findViewById(R.id.closeButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        // A cancel result with no data leaves the delays computed earlier, e.g. 15 ms on channel
        // 1.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(15f, profile.channels[1].delay, 0);
    }

    @Test
    public void channelPageGainPhaseMuteAndReset() throws Exception {
        open(R.id.tabFive);
        // Gain shows in dB with one decimal and phase in degrees. Front left starts at -6.0 after
        // sync.
        assertEquals("-6.0/0° 0.0/0° 0.0/0° 0.0/0° 0.0/0° 0.0/0°", tiles());
        Dialog dialog = dialog(tile(1));
        click(dialog, R.id.dbAngleAddImage);
        // A step is 0.5 dB, sent in 0.1 dB units as 5 before the dialog is confirmed.
        assertEquals("1/5/1/0", sent(DspCommandManager.CMD_GAIN, 0, 1));
        click(dialog, R.id.angleRadio180);
        click(dialog, R.id.confirmBtn);
        // Choosing 180° sets the last byte to 1 while profile phase becomes -1.
        assertEquals("1/5/1/1", sent(DspCommandManager.CMD_GAIN, 1, 2));
        assertEquals("0.5/180°", shown(tile(1)));
        assertEquals(-1, profile.channels[1].phase);

        tile(0).findViewById(R.id.speaker_icon).performClick();
        assertEquals("0/-60/0/0", sent(DspCommandManager.CMD_GAIN, 2, 3));
        assertEquals(0, profile.channels[0].mute);

        page().findViewById(R.id.resetButton).performClick();
        // Reset on the channel page sets every gain to -5.0 dB (-50). It also unmutes channel 0
        // and puts phase back to 1.
        assertEquals("0/-50/1/0 1/-50/1/0 2/-50/1/0 3/-50/1/0 4/-50/1/0 5/-50/1/0",
                sent(DspCommandManager.CMD_GAIN, 3, 9));
        assertEquals("-5.0/0° -5.0/0° -5.0/0° -5.0/0° -5.0/0° -5.0/0°", tiles());
        assertEquals(1, profile.channels[0].mute);
        assertEquals(1, profile.channels[1].phase);
    }

    @Test
    public void dialogsKeepDelayAndGainInRange() throws Exception {
        open(R.id.tabFourth);
        // Delay 0..15 ms in 0.02 ms steps: a step out of range is refused and sends nothing.
        Dialog dialog = dialog(tile(0));
        // Reducing at 0 is refused, so the first delay frame comes from the seek bar.
        click(dialog, R.id.dbAngleReduceImage);
        // Progress counts 0.02 ms steps: 750 × 0.02 = 15 ms, the maximum, sent as 1500.
        seek(dialog, 750);
        assertEquals("15.000/510.000", shown(dialog.getWindow().getDecorView()));
        assertEquals("0/1500", sent(DspCommandManager.CMD_DELAY, 0, 1));
        // Adding at 15 ms is refused; the reduce then gives 14.98 ms (1498), shown as 14.98 × 34 =
        // 509.32 cm.
        click(dialog, R.id.dbAngleAddImage);
        click(dialog, R.id.dbAngleReduceImage);
        click(dialog, R.id.confirmBtn);
        assertEquals("0/1498", sent(DspCommandManager.CMD_DELAY, 1, 2));
        assertEquals("14.980/509.320", shown(tile(0)));

        // Gain -18..12 dB in 0.5 dB steps.
        AppHost.openTab(main, R.id.tabFive);
        dialog = dialog(tile(2));
        // Gain progress p maps to -18 + 0.5p dB, so 60 is 12 dB (120). The add after it sends
        // nothing.
        seek(dialog, 60);
        click(dialog, R.id.dbAngleAddImage);
        assertEquals("2/120/1/0", sent(DspCommandManager.CMD_GAIN, 0, 1));
        // Progress 0 is -18 dB (-180). The reduce below it is refused, so the next frame is this
        // one.
        seek(dialog, 0);
        click(dialog, R.id.dbAngleReduceImage);
        click(dialog, R.id.confirmBtn);
        assertEquals("2/-180/1/0", sent(DspCommandManager.CMD_GAIN, 1, 2));
        assertEquals("-18.0/0°", shown(tile(2)));
    }
}
