/*
 * Runs the file features of a synced MainActivity against the Amplifier host and the local vendor
 * server. It saves the profile as a .ceoff file and lists, opens, shares and deletes files in
 * AppUtils.FILE_PATH. It also opens tuning files fetched through DownloadManager. start empties
 * that folder and waits for the advertisement dialog, whose arrival brings the tuning-file names.
 * Opening a file goes through the list, SyncedSettingDialog, then a burst of HPF, LPF, GAIN, DELAY
 * and EQ frames, compared as sorted hex. Two shadows give Environment and DownloadManager.Request
 * a real destination folder, so a download ends as a file.
 */
package com.cyvotra.gsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotra.gsound.dsp.DspCeoff;
import com.cyvotra.gsound.dsp.DspCommandManager;
import com.cyvotra.gsound.entity.Channel;
import com.cyvotra.gsound.entity.Profile;
import com.cyvotra.gsound.host.Amplifier;
import com.cyvotra.gsound.host.VendorServer;
import com.cyvotra.gsound.storage.DspPreferenceUtil;
import com.cyvotra.gsound.ui.activity.MainActivity;
import com.cyvotra.gsound.ui.diglog.AppDialog;
import com.cyvotra.gsound.ui.diglog.SyncedSettingDialog;
import com.cyvotra.gsound.utils.AppUtils;
import com.cyvotra.gsound.view.AdShowDialog;
import com.cyvotra.gsound.wxapi.WXEntryActivity;
import com.dps.gsound.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Saving the profile to a .ceoff file, opening, deleting and sharing local files, and opening a
 * tuning file from the vendor's server.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /**
     * Holds Rock.ceoff and Jazz.ceoff, which copyTuneFiles puts into dir. The corrupt-file test
     * damages a copy of Rock.ceoff.
     */
    private static final File TUNE = new File("stubs/vendor/files/tune");
    /**
     * The five command kinds a loaded profile sends for each channel. settingsSent collects every
     * recorded frame of these.
     */
    private static final byte[] SETTINGS = {DspCommandManager.CMD_HPF, DspCommandManager.CMD_LPF,
            DspCommandManager.CMD_GAIN, DspCommandManager.CMD_DELAY, DspCommandManager.CMD_EQ};

    private final DspCommandManager dsp = new DspCommandManager();
    /**
     * The app's own file folder. start deletes and recreates it, so each test lists only the files
     * it puts there.
     */
    private final File dir = new File(AppUtils.FILE_PATH);
    private AppHost host;
    private Amplifier amp;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        delete(dir);
        // mkdirs returns false if the folder still exists, so this also checks the delete emptied
        // it.
        assertTrue(dir.mkdirs());
        host = new AppHost();
        main = host.launchSynced();
        amp = host.amplifier;
        // the file page needs the tuning-file names that come with the advertisement (which may
        // have come and gone while the app synced)
        AppHost.idleUntil(() -> AppHost.dialog(AdShowDialog.class, false) != null);
        if (AppHost.dialog(AdShowDialog.class, true) != null) {
            AppHost.dialog(AdShowDialog.class, true).findViewById(R.id.adSkipBtn).performClick();
        }
    }

    @After
    public void stop() {
        host.close();
    }

    @Test
    public void savesProfileToFile() throws Exception {
        // Rear R above 0 dB, the rear pair's filters of type 1 with the LP on
        Channel rearR = profile().channels[3];
        // Frames for the changed channel are built now, before the save, to be looked for after
        // the file is opened.
        rearR.gain = 2.5f;
        for (int ch = 2; ch < 4; ch++) {
            profile().channels[ch].crossover.setHpType(1);
            profile().channels[ch].crossover.setLpType(1);
            profile().channels[ch].crossover.setLPSlope(2);
        }
        String gain = AppUtils.getHexString(dsp.getGainCmd(3, 2.5f, rearR.mute, rearR.phase));
        // Arguments follow getLpfCmd's order as used in expectedSettings: bypass 0, slope 2, type
        // 1.
        String lpf = AppUtils.getHexString(dsp.getLpfCmd(3, 0, rearR.crossover.getLPFs(), 2, 1));
        saveAs("MyTune");
        byte[] bytes = Files.readAllBytes(new File(dir, "MyTune.ceoff").toPath());
        // The file holds exactly the bytes of the profile's write struct.
        assertArrayEquals(dsp.convertDspCeoffStructToByteArray(profile().buildWriteStruct()), bytes);
        DspCeoff ceoff = dsp.parseDspCeoff(bytes);
        assertEquals(ceoff.crc, ceoff.crc2);
        assertEquals(-6f, ceoff.gain[1], 0);
        assertEquals(1.5f, ceoff.delay[1], 0);
        assertEquals(4f, ceoff.peq16[2][10][0], 0);
        assertToast(R.string.save_file_success_toast);

        // an empty name saves nothing
        int toasts = ShadowToast.shownToastCount();
        // With an empty name the folder still holds one file and no toast is added.
        saveAs("");
        assertEquals("[MyTune.ceoff]", Arrays.toString(dir.list()));
        assertEquals(toasts, ShadowToast.shownToastCount());

        // the file opens to what was saved, and that is what the amplifier gets
        profile().channels[3].gain = 0f;
        tap(openFilePage(), 0);
        AppHost.shown(SyncedSettingDialog.class).findViewById(R.id.buttonConfirm).performClick();
        // 6 × 31 EQ frames is six channels of 31 bands each, the longest part of the burst.
        AppHost.idleUntil(() -> amp.commands(DspCommandManager.CMD_EQ).size() == 6 * 31);
        assertEquals(2.5f, profile().channels[3].gain, 0);
        assertEquals(1, profile().channels[2].crossover.getLPType());
        // Only these two frames are known in advance, so containment is checked instead of the
        // full list.
        assertTrue(hex(settingsSent()).containsAll(Arrays.asList(gain, lpf)));

        // the folder can't hold files
        delete(dir);
        // A plain file now sits where the folder was, so the save must fail.
        assertTrue(dir.createNewFile());
        saveAs("Other");
        assertToast(R.string.save_file_failed_toast);
    }

    @Test
    public void opensFileAndSendsEverySetting() throws Exception {
        copyTuneFiles();
        ListView list = openFilePage();
        // Jazz lists before Rock, though Rock was copied first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Jazz.ceoff", name(list, 0));
        assertEquals("Rock.ceoff", name(list, 1));

        tap(list, 1);
        AppHost.shown(SyncedSettingDialog.class).findViewById(R.id.buttonConfirm).performClick();
        AppHost.idleUntil(() -> amp.commands(DspCommandManager.CMD_EQ).size() == 6 * 31);
        // The extra 100 ms lets frames still in flight after the EQ count arrive.
        AppHost.idleFor(100);
        Profile profile = profile();
        assertEquals(6, profile.channels[0].eqArray[3].eqGain);
        assertEquals(2.5f, profile.channels[0].delay, 0);
        assertEquals(-3f, profile.channels[4].gain, 0);
        assertEquals(0f, profile.channels[0].gain, 0);
        assertEquals(0, profile.channels[2].eqArray[10].eqGain);
        // Equal sorted lists mean every expected frame went out and nothing else did.
        assertEquals(hex(expectedSettings(profile)), hex(settingsSent()));
        assertToast(R.string.dialog_synced_setting_success);
        assertNull("file page closed", main.findViewById(R.id.file_list));
    }

    @Test
    public void corruptFileShowsCrcDialog() throws Exception {
        byte[] bytes = Files.readAllBytes(new File(TUNE, "Rock.ceoff").toPath());
        // One flipped bit at offset 100 breaks the CRC.
        bytes[100] ^= 1;
        Files.write(new File(dir, "Broken.ceoff").toPath(), bytes);
        tap(openFilePage(), 0);
        AppHost.shown(SyncedSettingDialog.class).findViewById(R.id.buttonConfirm).performClick();
        AppHost.idleFor(500);
        AppDialog crc = AppHost.shown(AppDialog.class);
        assertEquals(main.getString(R.string.synced_crc_error_tip_title),
                ((TextView) crc.findViewById(R.id.viewTitleText)).getText().toString());
        assertTrue("nothing sent", settingsSent().isEmpty());
        // Before the dialog is answered the profile keeps its synced -6 dB.
        assertEquals(-6f, profile().channels[0].gain, 0);

        // Confirming the CRC dialog resets the profile to its defaults rather than leaving it
        // unchanged.
        crc.findViewById(R.id.confirm).performClick();
        AppHost.idleFor(100);
        assertFalse(crc.isShowing());
        assertEquals("reset to the defaults", 0f, profile().channels[0].gain, 0);
        assertEquals(0, profile().channels[2].eqArray[10].eqGain);
    }

    @Test
    public void sharesAndDeletesFile() throws Exception {
        copyTuneFiles();
        ListView list = openFilePage();

        // Row 1 is Rock.ceoff; its share button opens the share bar.
        row(list, 1).findViewById(R.id.share_button).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.shareLayout).getVisibility());
        main.findViewById(R.id.shareEmailImage).performClick();
        // Email sharing starts a chooser that wraps an ACTION_SEND carrying the file's Uri.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(dir, "Rock.ceoff")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        main.findViewById(R.id.shareWechatImage).performClick();
        Intent answer = AppHost.nextActivity(main, WXEntryActivity.class);
        // The activity is built from the intent the app started. It shows the share toast and
        // finishes at once.
        WXEntryActivity wechat = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        assertToast(R.string.share_success);
        assertTrue(wechat.isFinishing());

        // Trash on row 0 removes Jazz.ceoff from disk and from the adapter, and closes the share
        // bar.
        row(list, 0).findViewById(R.id.trash_button).performClick();
        assertFalse(new File(dir, "Jazz.ceoff").exists());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Rock.ceoff", name(list, 0));
        assertEquals("share bar closed", View.GONE, main.findViewById(R.id.shareLayout).getVisibility());
    }

    @Test
    @Config(shadows = {DeviceEnvironment.class, DeviceRequest.class})
    public void opensTuningFileAfterDownload() throws Exception {
        openFilePage();
        main.findViewById(R.id.tuner_files).performClick();
        ListView server = main.findViewById(R.id.service_list);
        // Server rows list in the server's order, Rock then Jazz. They show no trash button.
        assertEquals(View.VISIBLE, server.getVisibility());
        assertEquals(2, server.getAdapter().getCount());
        assertEquals("Rock.ceoff", name(server, 0));
        assertEquals("Jazz.ceoff", name(server, 1));
        assertEquals(View.INVISIBLE, row(server, 0).findViewById(R.id.trash_button).getVisibility());

        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the tap only shows a toast and queues no download.
        shadowOf(network).setActiveNetworkInfo(null);
        tap(server, 0);
        assertToast(R.string.network_disconnect);
        assertEquals(0, shadowOf(downloads).getRequestCount());

        shadowOf(network).setActiveNetworkInfo(online);
        // a failed download opens nothing
        tap(server, 1);
        // Request 0 is marked failed. The long idle gives the app time to see the status and
        // report it.
        shadowOf(shadowOf(downloads).getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        AppHost.idleFor(8000);
        assertToast(R.string.download_file_failed_toast);
        assertEquals(-6f, profile().channels[0].gain, 0);

        tap(server, 0);
        // The second request is for Rock. Its URI is the stored tuning-file address plus the file
        // name.
        assertEquals(2, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(1);
        assertEquals("http://vendor.example/files/tune/Rock.ceoff", shadowOf(request).getUri().toString());
        // A running download changes nothing, even after 9 s.
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        AppHost.idleFor(9000);
        assertEquals("not while the download runs", -6f, profile().channels[0].gain, 0);
        // The file is written to the destination DeviceRequest set, before the status turns
        // successful.
        VendorServer.download(shadowOf(request).getUri().toString(), new File(shadowOf(request).getDestination().getPath()));
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        AppHost.idleFor(1000);
        // From here the load goes as for a local file, ending with the EQ burst.
        AppHost.idleUntil(() -> amp.commands(DspCommandManager.CMD_EQ).size() == 6 * 31);
        assertEquals(6, profile().channels[0].eqArray[3].eqGain);
        assertEquals(0f, profile().channels[0].gain, 0);
        assertToast(R.string.dialog_synced_setting_success);
        assertNull("file page closed", main.findViewById(R.id.service_list));
        // The server recorded the request path.
        assertTrue(host.server.requests().contains("/files/tune/Rock.ceoff"));

        // server rows from an https address can't be shared or deleted either
        DspPreferenceUtil.setString(main, "TuneFilesEN_Url", "https://vendor.example/files/tune/");
        openFilePage();
        main.findViewById(R.id.tuner_files).performClick();
        server = main.findViewById(R.id.service_list);
        assertEquals(View.INVISIBLE, row(server, 0).findViewById(R.id.trash_button).getVisibility());
        // Back closes the file page, so the next button press starts from the main page.
        main.onBackPressed();

        // with no tuning-file list stored, the page closes itself and the app stays
        DspPreferenceUtil.setString(main, "TuneFilesEN_Url", "");
        main.findViewById(R.id.openFileBtn).performClick();
        AppHost.idleFor(100);
        assertNull(main.findViewById(R.id.file_list));
        assertFalse(main.isFinishing());
        assertNotNull(main.findViewById(R.id.openFileBtn));
    }

    /**
     * The phone's public folders, as a legacy-storage app (target SDK 23) sees them: Robolectric's
     * lookup makes the folder, which the app then takes for the downloaded file.
     */
    @Implements(Environment.class)
    public static class DeviceEnvironment extends ShadowEnvironment {
        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            return new File(Environment.getExternalStorageDirectory(), type);
        }
    }

    /**
     * The phone's DownloadManager for a legacy-storage app, which takes any public folder name;
     * Robolectric's takes only the standard ones.
     */
    @Implements(DownloadManager.Request.class)
    public static class DeviceRequest extends ShadowDownloadManager.ShadowRequest {
        /**
         * The Request being shadowed, returned below as the real method returns the request.
         */
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File folder = Environment.getExternalStoragePublicDirectory(dirType);
            // The folder is made first, so the destination's parent exists when the file is
            // written.
            folder.mkdirs();
            setDestinationFromBase(folder, subPath);
            return request;
        }
    }

    /**
     * Files.copy throws if a target already exists, so this relies on start emptying dir.
     */
    private void copyTuneFiles() throws Exception {
        for (String name : new String[]{"Rock.ceoff", "Jazz.ceoff"}) {
            Files.copy(new File(TUNE, name).toPath(), new File(dir, name).toPath());
        }
    }

    private void saveAs(String name) {
        main.findViewById(R.id.saveFileBtn).performClick();
        AlertDialog dialog = AppHost.shown(AlertDialog.class);
        ((EditText) dialog.findViewById(R.id.fragment_home_save_file_edit)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The 300 ms idle lets the save finish and its toast appear before the caller checks.
        AppHost.idleFor(300);
    }

    private ListView openFilePage() {
        // The flag is set before each press; the assertion below fails if the page did not appear.
        GsoundApplication.get().getAppInfo().isAuthorised = true;
        main.findViewById(R.id.openFileBtn).performClick();
        AppHost.idleFor(100);
        ListView list = main.findViewById(R.id.file_list);
        assertNotNull("file page open", list);
        return list;
    }

    /**
     * Frames are grouped by command kind, not send order. Callers sort them through hex or use
     * containsAll.
     */
    private List<byte[]> settingsSent() {
        List<byte[]> sent = new ArrayList<>();
        for (byte cmd : SETTINGS) {
            sent.addAll(amp.commands(cmd));
        }
        return sent;
    }

    /**
     * Frames for each channel are built with the same calls a load makes. EQ bands are numbered
     * from 1, hence j + 1.
     */
    private List<byte[]> expectedSettings(Profile profile) {
        List<byte[]> expected = new ArrayList<>();
        for (int i = 0; i < profile.channelNumber; i++) {
            Channel ch = profile.channels[i];
            expected.add(dsp.getHpfCmd(i, ch.crossover.getHPBypass(), ch.crossover.getHPFs(),
                    ch.crossover.getHPSlope(), ch.crossover.getHPType()));
            expected.add(dsp.getLpfCmd(i, ch.crossover.getLPBypass(), ch.crossover.getLPFs(),
                    ch.crossover.getLPSlope(), ch.crossover.getLPType()));
            expected.add(dsp.getGainCmd(i, ch.gain, ch.mute, ch.phase));
            expected.add(dsp.getDelayCmd(i, ch.delay));
            for (int j = 0; j < ch.eqArray.length; j++) {
                expected.add(dsp.getEqCmd(i, j + 1, ch.eqArray[j].freq, ch.eqArray[j].eqFactor, ch.eqArray[j].eqGain));
            }
        }
        return expected;
    }

    /**
     * The frames as sorted text: each addresses its own channel and band, so order is free.
     */
    private static List<String> hex(List<byte[]> frames) {
        List<String> hex = new ArrayList<>();
        for (byte[] frame : frames) {
            hex.add(AppUtils.getHexString(frame));
        }
        Collections.sort(hex);
        return hex;
    }

    private void assertToast(int text) {
        assertEquals(main.getString(text), ShadowToast.getTextOfLatestToast());
    }

    private static Profile profile() {
        return GsoundApplication.get().profile;
    }

    private static View row(ListView list, int position) {
        // Each call builds a fresh row with no view to reuse, so the row's buttons act through the
        // adapter's own listeners.
        return list.getAdapter().getView(position, null, list);
    }

    private static String name(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.file_title)).getText().toString();
    }

    private static void tap(ListView list, int position) {
        // The row view goes along with its position, which is also passed as the id.
        list.performItemClick(row(list, position), position, position);
        AppHost.idleFor(100);
    }


    private static void delete(File file) {
        // listFiles is null for a plain or missing file, so one call handles files, folders and
        // nothing. The result of delete is not checked.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
