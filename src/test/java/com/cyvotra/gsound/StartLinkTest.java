/*
 * Covers the app from launch to a synced home page, and what happens when the link cannot be made
 * or is lost. Each test starts from a fresh AppHost. Most launch MainActivity with an Amplifier
 * answering on the far end; others turn Bluetooth off, refuse permissions, corrupt the scene dump
 * or leave the socket without anyone answering. The checks read both sides: the frames the
 * Amplifier recorded, and the profile, views, dialogs, toasts and started intents of the app.
 */
package com.cyvotra.gsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyvotra.gsound.dsp.DspCommandManager;
import com.cyvotra.gsound.entity.Profile;
import com.cyvotra.gsound.host.Amplifier;
import com.cyvotra.gsound.ui.activity.MainActivity;
import com.cyvotra.gsound.ui.activity.WelcomeActivity;
import com.cyvotra.gsound.ui.diglog.AppDialog;
import com.cyvotra.gsound.ui.fragment.OpenFileFragment;
import com.cyvotra.gsound.view.CircleProgressBar;
import com.dps.gsound.R;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, the connection and sync with the amplifier, and back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLinkTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void startConnectsAndSyncsTheHomePage() throws Exception {
        MainActivity main = host.launchSynced();
        Amplifier amp = host.amplifier;
        // A sync sends each of these four commands exactly once.
        for (byte cmd : new byte[]{DspCommandManager.CMD_HAND_SHAKE, DspCommandManager.CMD_READ_STATUS,
                DspCommandManager.CMD_READ_PROFILE, DspCommandManager.CMD_GET_PASSWORD}) {
            assertEquals(1, amp.commands(cmd).size());
        }
        Profile profile = GsoundApplication.get().profile;
        // These values are decoded from the dump of scene 0 that the Amplifier sends on
        // CMD_READ_PROFILE.
        assertEquals(-6f, profile.channels[0].gain, 0.01);
        assertEquals(1.5f, profile.channels[1].delay, 0.01);
        assertEquals(4, profile.channels[2].eqArray[10].eqGain);
        assertEquals(80, profile.channels[4].crossover.getLPFs());
        assertTrue(ShadowToast.showedToast(main.getString(R.string.dialog_synced_setting_success)));

        // The volume bars and the source radio follow the status reply the Amplifier sent.
        assertEquals(30, ((CircleProgressBar) main.findViewById(R.id.mProgressBarMain)).getCurrProgress());
        assertEquals(20, ((CircleProgressBar) main.findViewById(R.id.mProgressBarSub)).getCurrProgress());
        assertTrue(((RadioButton) main.findViewById(R.id.sourceAuxRadio)).isChecked());
        RadioButton slot1 = main.findViewById(R.id.pos1RadioButton);
        // Slot 0 is the only filled slot, so the first position is checked and named, and the
        // second is labelled empty.
        assertTrue(slot1.isChecked());
        assertEquals(main.getString(R.string.pos_position, 1), slot1.getText().toString());
        assertEquals(main.getString(R.string.pos_empty), ((TextView) main.findViewById(R.id.pos2RadioButton)).getText());
    }

    @Test
    public void corruptDumpShowsTheCrcDialog() throws Exception {
        byte[] ceoff = AppHost.startingCeoff();
        // One bit of the ceoff changes, but the Amplifier computes the dump frame's checksum after
        // copying the bytes in, so the frame stays valid and only a check on the ceoff content can
        // notice.
        ceoff[100] ^= 0x01;
        host.pairAmplifier(ceoff);
        MainActivity main = host.launch(true);
        AppHost.idleUntil(() -> AppHost.shown(AppDialog.class) != null);
        Dialog dialog = AppHost.shown(AppDialog.class);
        assertEquals(main.getString(R.string.synced_crc_error_tip_title),
                ((TextView) dialog.findViewById(R.id.viewTitleText)).getText().toString());
        // Confirming goes on to the synced state without taking the dump: channel 0 keeps 0 gain
        // instead of the dump's -6, and no success toast appears.
        dialog.findViewById(R.id.confirm).performClick();
        AppHost.idleUntil(AppHost::synced);
        assertFalse(dialog.isShowing());
        assertEquals(0f, GsoundApplication.get().profile.channels[0].gain, 0.01);
        assertFalse(ShadowToast.showedToast(main.getString(R.string.dialog_synced_setting_success)));
    }

    @Test
    public void refusedPermissionShowsTheSettingsDialog() {
        // storage refused: "set now" opens the app's system settings and closes the welcome page
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        host.answerPermission(welcome, Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        AppDialog dialog = (AppDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(welcome.getString(R.string.permission_request_tips),
                ((TextView) dialog.findViewById(R.id.viewTitleText)).getText().toString());
        dialog.findViewById(R.id.confirm).performClick();
        Intent settings = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent points at this app's own package.
        assertEquals("package:" + welcome.getPackageName(), settings.getData().toString());
        assertTrue(welcome.isFinishing());

        // storage granted, location refused: a toast, the dialog, and cancel goes on to the home page
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        host.answerPermission(welcome, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Location is refused only after storage was granted.
        host.answerPermission(welcome, Manifest.permission.ACCESS_FINE_LOCATION, false);
        assertEquals(welcome.getString(R.string.no_location_permission_tip), ShadowToast.getTextOfLatestToast());
        dialog = (AppDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cancel).performClick();
        AppHost.idleFor(10);
        // Cancel still moves on: MainActivity is the next started activity and the welcome page
        // finishes.
        AppHost.nextActivity(welcome, MainActivity.class);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() throws Exception {
        host.pairAmplifier(AppHost.startingCeoff());
        // The adapter exists but is off, so launch asks to turn it on instead of connecting.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = host.launch(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.open_bluetooth_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(10);
        assertFalse(dialog.isShowing());
        // The positive button starts the system enable request for a result.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(21, request.requestCode);
    }

    @Test
    public void noBluetoothAdapterShowsAToast() {
        // With no adapter at all, launch only shows the not-supported toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity main = host.launch(true);
        assertEquals(main.getString(R.string.not_support_bluetooth), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lostLinkToastsScansAndReconnects() throws Exception {
        MainActivity main = host.launchSynced();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(AppHost.MAC);
        // the amplifier goes away and is no longer among the paired devices: the app must search
        host.amplifier.close();
        // With the bonded set emptied, the device is no longer among the paired ones, and the test
        // waits for discovery to start.
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        AppHost.idleUntil(adapter::isDiscovering);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.receive_exception_tip)));
        assertFalse(GsoundApplication.get().getAppInfo().isDeviceConnected());
        ImageView icon = main.findViewById(R.id.bluetoothConnectStateImage);
        // The connect icon and the progress show the searching state.
        assertEquals(R.mipmap.icon_bluetooth, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btConnectStateProgress).getVisibility());

        // discovery finds it again: a new link and a new sync
        ShadowBluetoothDevice.reset();
        // A new Amplifier on a fresh socket of the same device, started with the same values as
        // the first.
        Amplifier again = new Amplifier(device.createRfcommSocketToServiceRecord(AppHost.SPP),
                AppHost.startingCeoff(), AppHost.START_SOURCE, AppHost.START_MAIN_VOLUME, AppHost.START_SUB_VOLUME);
        // The broadcast plays the discovery result for the known device.
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Waits for the full sync on the new link, then checks that discovery stopped and the
        // handshake was made once.
        AppHost.idleUntil(() -> again.commands(DspCommandManager.CMD_GET_PASSWORD).size() == 1 && AppHost.synced());
        assertFalse(adapter.isDiscovering());
        assertEquals(1, again.commands(DspCommandManager.CMD_HAND_SHAKE).size());
        assertTrue(GsoundApplication.get().getAppInfo().isDeviceConnected());
    }

    @Test
    public void silentAmplifierGivesTheSyncExceptionToast() throws Exception {
        // paired and connectable, but nothing answers on the far end of the socket
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(AppHost.MAC);
        // The device is bonded and named, but no Amplifier is attached, so nothing the app writes
        // is ever answered.
        shadowOf(device).setName("VENOM BD DSP 2");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        MainActivity main = host.launch(true);
        AppHost.idleUntil(() -> GsoundApplication.get().getAppInfo().isDeviceConnected());
        AppHost.idleFor(5000);
        // The handshake failure toast is absent 5 s after the connection and shown by 6.5 s.
        assertFalse(ShadowToast.showedToast(main.getString(R.string.handshake_fail_tip)));
        AppHost.idleFor(1500);
        assertEquals(main.getString(R.string.handshake_fail_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesTheFileListThenHidesTheApp() throws Exception {
        MainActivity main = host.launchSynced();
        GsoundApplication.get().getAppInfo().isAuthorised = true;
        // The open-file button puts OpenFileFragment into the container.
        main.findViewById(R.id.openFileBtn).performClick();
        AppHost.idleFor(10);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof OpenFileFragment);

        // The first back only removes the file list.
        main.onBackPressed();
        AppHost.idleFor(10);
        assertFalse(main.getFragmentManager().findFragmentById(R.id.container) instanceof OpenFileFragment);
        assertFalse(shadowOf(main).isTaskMovedToBack());

        // The second back moves the task to the back rather than finishing the activity.
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }
}
