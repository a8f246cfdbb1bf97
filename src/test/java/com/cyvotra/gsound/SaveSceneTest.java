/*
 * Drives the save-scene page of MainActivity against an Amplifier on the far end of the link and
 * checks both sides of each save. The success case compares the bytes the amplifier commits to a
 * slot with the profile's own conversion. It also counts the frames of each kind the amplifier
 * received and follows the switch to the new scene after leaving the page. The failure case first
 * blocks the amplifier's thread to force the time-out, then closes the link in the middle of a
 * second save. Each test gets a fresh AppHost, launched and synced in start and closed in stop.
 */
package com.cyvotra.gsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotra.gsound.dsp.DspCommandManager;
import com.cyvotra.gsound.host.Amplifier;
import com.cyvotra.gsound.ui.activity.MainActivity;
import com.cyvotra.gsound.ui.diglog.AppDialog;
import com.dps.gsound.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Saving the current settings into a scene slot of the amplifier (the 7-step exchange).
 */
@RunWith(RobolectricTestRunner.class)
public class SaveSceneTest {

    private AppHost host;
    private Amplifier amp;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        main = host.launchSynced();
        amp = host.amplifier;
    }

    @After
    public void stop() {
        host.close();
    }

    @Test
    public void savesSceneIntoSlot() throws Exception {
        ListView list = openSaveScene();
        // One header row comes before the slot rows, matching the six slots the Amplifier reports
        // in its status bits.
        assertEquals("header and six slots", 7, list.getAdapter().getCount());
        // Row 1 is slot 0, which the Amplifier fills in its constructor; row 3 is slot 2, which
        // stays empty until a save commits to it.
        assertEquals(main.getString(R.string.profile_burn_status_saved), status(list, 1));
        assertEquals(main.getString(R.string.profile_burn_status_not_saved), status(list, 3));

        // Row 3 stands for slot index 2, one less than the position because of the header row.
        confirmSlot(list, 3);
        String saved = main.getString(R.string.save_scene_success_toast);
        AppHost.idleUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        // The expected slot content is rebuilt from the current profile with the same converter,
        // so a change in the conversion shows on both sides alike.
        byte[] ceoff = new DspCommandManager().convertDspCeoffStructToByteArray(
                GsoundApplication.get().profile.buildWriteStruct());
        // The Amplifier copies the received file into the slot only on CMD_SAVE_COMMIT, and only
        // when the file is exactly CEOFF_LENGTH bytes long.
        assertArrayEquals(ceoff, amp.slot(2));
        assertEquals("every setting", 6 * 31, amp.commands(DspCommandManager.CMD_EQ).size());
        // Rounds up: a 130-byte file would go out as 64, 64 and 2 bytes, and (130 + 63) / 64 = 3
        // data frames; the Amplifier refuses any data frame longer than 64 bytes.
        assertEquals("64 bytes a packet", (ceoff.length + 63) / 64,
                amp.commands(DspCommandManager.CMD_SAVE_FILE_DATA).size());
        // A 1 in sceneState marks slot 2 as saved, and the row status follows it.
        assertEquals(1, GsoundApplication.get().profile.sceneState[2]);
        assertEquals(main.getString(R.string.profile_burn_status_saved), status(list, 3));
        assertFalse(progress().isShowing());

        // back at once: the amplifier is still switched to the new scene
        main.onBackPressed();
        // The page is gone after a short idle, but the scene switch may arrive later, so the scene
        // is awaited on its own.
        AppHost.idleFor(10);
        assertNull(main.findViewById(R.id.profile_burn_list));
        AppHost.idleUntil(() -> amp.scene() == 2);
        // The Amplifier switches only to a filled slot, and exactly one CMD_SCENE frame reached
        // it.
        assertEquals(1, amp.commands(DspCommandManager.CMD_SCENE).size());
    }

    @Test
    public void failsOnTimeOutAndLostLink() throws Exception {
        ListView list = openSaveScene();
        String failed = main.getString(R.string.save_scene_failed_toast);
        // While the test holds the stand-in's lock it takes in nothing and answers nothing.
        synchronized (amp) {
            confirmSlot(list, 3);
            // The two idles bracket the time-out: still busy at 5.9 s, failed by 6.1 s.
            AppHost.idleFor(5900);
            assertTrue(progress().isShowing());
            AppHost.idleFor(200);
            assertEquals("no answer in 6 s", failed, ShadowToast.getTextOfLatestToast());
            assertFalse(progress().isShowing());
        }
        // the late answer must not take up the save that was given up
        AppHost.idleUntil(() -> !amp.commands(DspCommandManager.CMD_SAVE_START).isEmpty());
        // Alternating looper time with real sleeps lets the amplifier's own thread answer the late
        // frames while the app's looper runs, about half a second of looper time in all.
        for (int i = 0; i < 50; i++) {
            AppHost.idleFor(10);
            Thread.sleep(5);
        }
        // No settings frame means the late acknowledgement of CMD_SAVE_START did not start the
        // next step, and the failure toast is still the latest.
        assertTrue(amp.commands(DspCommandManager.CMD_HPF).isEmpty());
        assertEquals(failed, ShadowToast.getTextOfLatestToast());

        // the link ends in the middle of a save
        ShadowToast.reset();
        confirmSlot(list, 3);
        // By the first HPF frame the save is in its settings stage, before any file data or
        // commit.
        AppHost.idleUntil(() -> !amp.commands(DspCommandManager.CMD_HPF).isEmpty());
        amp.close();
        AppHost.idleUntil(() -> ShadowToast.showedToast(failed));
        assertFalse(progress().isShowing());
        // Without a commit the slot stays empty, and the profile and the row still say not saved.
        assertNull(amp.slot(2));
        assertEquals(0, GsoundApplication.get().profile.sceneState[2]);
        assertEquals(main.getString(R.string.profile_burn_status_not_saved), status(list, 3));
    }

    private ListView openSaveScene() {
        // The authorised flag is set before every click on the save-scene button.
        GsoundApplication.get().getAppInfo().isAuthorised = true;
        main.findViewById(R.id.saveSceneBtn).performClick();
        AppHost.idleFor(100);
        ListView list = main.findViewById(R.id.profile_burn_list);
        assertNotNull("save-scene page open", list);
        return list;
    }

    private static void confirmSlot(ListView list, int position) {
        // The position doubles as the item id.
        list.performItemClick(row(list, position), position, position);
        AppDialog dialog = AppHost.shown(AppDialog.class);
        dialog.findViewById(R.id.confirm).performClick();
        AppHost.idleFor(10);
    }

    private static View row(ListView list, int position) {
        // A fresh row built by the adapter reflects its current data, whether or not that row is
        // on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String status(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.profile_status)).getText().toString();
    }

    private static ProgressDialog progress() {
        return AppHost.dialog(ProgressDialog.class, false);
    }
}
