/*
 * Drives the home page of the launched activity against a simulated amplifier and checks both the
 * page and the commands that reach the amplifier. Each test pairs an amplifier in setUp and
 * launches once it is prepared. Taps go through tap, which clicks a view and idles briefly. Reads
 * go through sent, which waits for the n-th command of a type and returns its first data byte. The
 * volume assertions expect the amplifier to get the inverted level: 39 minus the main level and 24
 * minus the sub level.
 */
package com.cyvotra.gsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.cyvotra.gsound.dsp.DspCeoff;
import com.cyvotra.gsound.dsp.DspCommandManager;
import com.cyvotra.gsound.entity.Profile;
import com.cyvotra.gsound.host.Amplifier;
import com.cyvotra.gsound.manager.SendManager;
import com.cyvotra.gsound.ui.activity.MainActivity;
import com.cyvotra.gsound.view.CircleProgressBar;
import com.dps.gsound.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The home page (volumes, mute, source, scenes, Bluetooth state).
 */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    /**
     * Owns the activity launch and the simulated amplifier; closed after each test.
     */
    private AppHost host;
    private MainActivity main;
    private Amplifier amp;

    /**
     * Pairing happens before launch so a test can change the amplifier's volumes or stored scenes
     * first, as mutedStatusAndSceneRecallShowOnThePage does.
     */
    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        amp = host.pairAmplifier(AppHost.startingCeoff());
    }

    /**
     * Launching is left to each test, and it waits until the app is synced so that later
     * assertions start from the amplifier's state.
     */
    private void launch() throws Exception {
        main = host.launch(true);
        AppHost.idleUntil(AppHost::synced);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void volumeButtonsAndDialSendInvertedValues() throws Exception {
        launch();
        ImageView icon = main.findViewById(R.id.bluetoothConnectStateImage);
        // After the sync the page shows the connected icon and hides the connecting progress.
        assertEquals(R.mipmap.icon_bluetooth_connected, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, main.findViewById(R.id.btConnectStateProgress).getVisibility());

        // Up from the starting level raises it to 31, which goes out as 39 - 31 = 8 and is stored
        // by the amplifier; the following down brings it back to 30, sent as 9.
        tap(R.id.mainVolumeUpImage);
        assertEquals(8, sent(DspCommandManager.CMD_MAIN_VOLUME, 1));
        assertEquals(8, amp.mainVolume());
        tap(R.id.mainVolumeDownImage);
        assertEquals(9, sent(DspCommandManager.CMD_MAIN_VOLUME, 2));

        // dragging the dial's handle to the upper left (225 degrees) gives 13 of 39
        CircleProgressBar dial = main.findViewById(R.id.mProgressBarMain);
        // View coordinates grow downward, so (centre/2, centre/2) lies up and to the left of the
        // dial's centre.
        float centre = dial.getWidth() / 2f;
        MotionEvent move = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                centre / 2, centre / 2, 0);
        dial.dispatchTouchEvent(move);
        assertEquals(13, GsoundApplication.get().profile.mainVolume);
        // The third main-volume command carries 39 - 13 = 26.
        assertEquals(26, sent(DspCommandManager.CMD_MAIN_VOLUME, 3));
        // straight up from the ring's centre (270 degrees) is the middle: 19
        dial.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                centre, centre / 4, 0));
        assertEquals(19, GsoundApplication.get().profile.mainVolume);
        // level with the centre on its left (180 degrees) is 7 of 39, device 32
        dial.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                centre / 4, centre, 0));
        assertEquals(7, GsoundApplication.get().profile.mainVolume);
        // This is the fifth command because the unchecked 270-degree move sent the fourth; 39 - 7
        // = 32.
        assertEquals(32, sent(DspCommandManager.CMD_MAIN_VOLUME, 5));

        tap(R.id.subVolumeDownImage);
        // The sub level goes from 20 to 19 and is sent as 24 - 19 = 5.
        assertEquals(5, sent(DspCommandManager.CMD_SUB_VOLUME, 1));
        // up to the top (24, device 0); one more tap sends nothing, the mute that follows does
        for (int i = 0; i < 6; i++) {
            tap(R.id.subVolumeUpImage);
        }
        tap(R.id.subMuteButton);
        assertEquals(24, sent(DspCommandManager.CMD_SUB_VOLUME, 7));
        List<byte[]> subs = amp.commands(DspCommandManager.CMD_SUB_VOLUME);
        assertEquals(7, subs.size());
        // Index 5 is the sixth sub command, the tap that reached the top with 0.
        assertEquals(0, subs.get(5)[3]);
        // Muting leaves the sub dial at the stored level of 24.
        assertEquals(24, ((CircleProgressBar) main.findViewById(R.id.mProgressBarSub)).getCurrProgress());
    }

    @Test
    public void muteSendsSilenceAndUnmuteResendsTheLevel() throws Exception {
        launch();
        Profile profile = GsoundApplication.get().profile;
        ImageView mainMute = main.findViewById(R.id.mainMuteButton);
        tap(R.id.mainMuteButton);
        // Muting sends 39, which the inversion gives for level 0.
        assertEquals(39, sent(DspCommandManager.CMD_MAIN_VOLUME, 1));
        assertEquals(0, profile.mainVolumeMute);
        assertEquals(R.mipmap.sound_off, shadowOf(mainMute.getDrawable()).getCreatedFromResId());
        // while muted, "-" moves the stored level and the dial only; unmute sends the new level
        tap(R.id.mainVolumeDownImage);
        tap(R.id.mainVolumeDownImage);
        // Two downs while muted move the dial from 30 to 28 but send nothing.
        assertEquals(28, ((CircleProgressBar) main.findViewById(R.id.mProgressBarMain)).getCurrProgress());
        assertEquals(R.mipmap.sound_off, shadowOf(mainMute.getDrawable()).getCreatedFromResId());
        tap(R.id.mainMuteButton);
        // Unmuting sends the new level as 39 - 28 = 11.
        assertEquals(11, sent(DspCommandManager.CMD_MAIN_VOLUME, 2));
        assertEquals(R.mipmap.sound_on, shadowOf(mainMute.getDrawable()).getCreatedFromResId());

        tap(R.id.subMuteButton);
        // The same pattern holds for the sub: mute sends 24, and unmute sends 24 - 20 = 4.
        assertEquals(24, sent(DspCommandManager.CMD_SUB_VOLUME, 1));
        assertEquals(0, profile.subVolumeMute);
        tap(R.id.subMuteButton);
        assertEquals(4, sent(DspCommandManager.CMD_SUB_VOLUME, 2));
        assertEquals(1, profile.subVolumeMute);
        assertEquals(4, amp.subVolume());
        // Mute only changes the mute flags; the stored levels stay 28 and 20.
        assertEquals(28, profile.mainVolume);
        assertEquals(20, profile.subVolume);
    }

    @Test
    public void sourceButtonsSwitchTheAmplifier() throws Exception {
        launch();
        // AUX is the current source: tapping it sends nothing
        int[] buttons = {R.id.sourceAuxRadio, R.id.sourceBtRadio, R.id.sourceOptRadio, R.id.sourceDspRadio,
                R.id.sourceMainRadio, R.id.sourceAuxRadio};
        // The first code is never checked, because tapping the source that is already current
        // sends no command.
        int[] codes = {0, 0x53, 0x51, 0x52, 0x56, 0x54};
        int[] sources = {Profile.SOURCE_AUX, Profile.SOURCE_BT, Profile.SOURCE_OPT, Profile.SOURCE_DSD,
                Profile.SOURCE_CH_H, Profile.SOURCE_AUX};
        for (int i = 0; i < buttons.length; i++) {
            tap(buttons[i]);
            if (i > 0) {
                // Since the first tap sends nothing, the tap at index i produces the i-th source
                // command.
                assertEquals(codes[i], sent(DspCommandManager.CMD_SOURCE, i));
            }
            assertEquals(sources[i], GsoundApplication.get().profile.source);
            assertTrue(((RadioButton) main.findViewById(buttons[i])).isChecked());
        }
        // The test waits until the send queue stops waiting, so the count covers every queued
        // source command.
        AppHost.idleUntil(() -> !SendManager.get().needWait);
        // There are five commands for the five changes; the final return to AUX is one of them.
        assertEquals(5, amp.commands(DspCommandManager.CMD_SOURCE).size());
        assertEquals(Profile.SOURCE_AUX, amp.source());
        // The text-row radio buttons follow the same selection.
        assertFalse(((RadioButton) main.findViewById(R.id.sourceBtRadioText)).isChecked());
        assertTrue(((RadioButton) main.findViewById(R.id.sourceAuxRadioText)).isChecked());
    }

    @Test
    public void mutedStatusAndSceneRecallShowOnThePage() throws Exception {
        // main and sub muted, scene 1 playing, scene 3 saved
        DspCommandManager dsp = new DspCommandManager();
        // Takes the starting settings with the first mute entry cleared. The page then shows both
        // outputs muted.
        DspCeoff muted = dsp.parseDspCeoff(AppHost.startingCeoff());
        muted.mute[0] = 0;
        // 39 and 24 are the inverted device values for main and sub level 0.
        amp.volumes(39, 24);
        // Slot 0 holds the playing scene and slot 2 the saved one; slot 1 stays empty.
        amp.store(0, dsp.convertDspCeoffStructToByteArray(muted));
        amp.store(2, AppHost.startingCeoff());
        launch();
        for (int id : new int[]{R.id.mainMuteButton, R.id.subMuteButton}) {
            ImageView mute = main.findViewById(id);
            assertEquals(R.mipmap.sound_off, shadowOf(mute.getDrawable()).getCreatedFromResId());
        }
        Profile profile = GsoundApplication.get().profile;
        // Clearing the gain here means the later wait for -6 only succeeds once the profile is
        // read back from the amplifier after the recall.
        profile.channels[0].gain = 0f;
        // an empty slot does nothing; the filled one is recalled and read back
        RadioButton empty = main.findViewById(R.id.pos2RadioButton);
        tap(R.id.pos2RadioButton);
        assertFalse(empty.isChecked());
        tap(R.id.pos3RadioButton);
        // The third scene button recalls slot index 2.
        assertEquals(2, sent(DspCommandManager.CMD_SCENE, 1));
        AppHost.idleUntil(() -> amp.commands(DspCommandManager.CMD_READ_PROFILE).size() == 2 && AppHost.synced());
        AppHost.idleUntil(() -> profile.channels[0].gain == -6f);
        // After an extra idle there is still one scene command, so the recall was sent only once.
        AppHost.idleFor(50);
        assertEquals(1, amp.commands(DspCommandManager.CMD_SCENE).size());
        assertTrue(((RadioButton) main.findViewById(R.id.pos3RadioButton)).isChecked());
        assertFalse(((RadioButton) main.findViewById(R.id.pos1RadioButton)).isChecked());
        assertFalse(empty.isChecked());
    }

    /**
     * The short idle lets posted UI work and queued sends run before the caller checks anything.
     */
    private void tap(int id) {
        main.findViewById(id).performClick();
        AppHost.idleFor(10);
    }

    /**
     * Waits for the n-th command of that type to reach the amplifier and returns its first data byte.
     */
    private int sent(byte cmd, int n) throws InterruptedException {
        // Commands are stored as raw frames. Index 3 is the first byte after the three-byte
        // header, and n counts from 1.
        AppHost.idleUntil(() -> amp.commands(cmd).size() >= n);
        return amp.commands(cmd).get(n - 1)[3];
    }
}
