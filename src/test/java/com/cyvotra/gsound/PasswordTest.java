/*
 * Tests the password gate on the second to fifth tabs. It covers how the gate refuses pages
 * without a connection, how setting, fetching, entering and forgetting a password go through
 * dialogs, and what reaches the simulated amplifier and AppInfo. The helpers find dialogs through
 * Robolectric's record of shown dialogs. tap returns the dialog a tab click opened, click presses
 * a dialog button and asserts the dialog closed, and showing finds an open dialog by its message
 * text. The password tests launch synced, so each begins connected with an amplifier present.
 */
package com.cyvotra.gsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyvotra.gsound.dsp.DspCommandManager;
import com.cyvotra.gsound.entity.AppInfo;
import com.cyvotra.gsound.host.Amplifier;
import com.cyvotra.gsound.manager.SendManager;
import com.cyvotra.gsound.ui.activity.MainActivity;
import com.cyvotra.gsound.ui.fragment.CrossoverFragment;
import com.cyvotra.gsound.ui.fragment.HomePageFragment;
import com.dps.gsound.R;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The password gate in front of tabs 2 to 5.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    private static final String PHONE = "13800138000";

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * No amplifier is launched here, so each gated tab shows the not-connected error. Confirming
     * it leaves the first tab checked and the home fragment in the container.
     */
    @Test
    public void pagesNeedAConnection() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity main = host.launch(true);
        RadioGroup tabs = main.findViewById(R.id.radioGroup);
        for (int tab : new int[]{R.id.tabSecond, R.id.tabThird, R.id.tabFourth, R.id.tabFive}) {
            main.findViewById(tab).performClick();
            AppHost.idleFor(10);
            click(showing(main, R.string.dialog_not_connect_error), DialogInterface.BUTTON_POSITIVE);
            assertEquals(R.id.tabFirst, tabs.getCheckedRadioButtonId());
            assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof HomePageFragment);
        }
    }

    @Test
    public void setPasswordReachesTheAmplifierAndOpensThePage() throws Exception {
        MainActivity main = host.launchSynced();
        Amplifier amp = host.amplifier;
        AppInfo info = GsoundApplication.get().getAppInfo();

        // A five-digit password and an empty phone each get the same error, and neither sends a
        // command.
        setPassword(main, "12345", PHONE);
        click(showing(main, R.string.dialog_password_and_phone_error), DialogInterface.BUTTON_POSITIVE);
        setPassword(main, "123456", "");
        click(showing(main, R.string.dialog_password_and_phone_error), DialogInterface.BUTTON_POSITIVE);
        assertTrue(amp.commands(DspCommandManager.CMD_SET_PASSWORD).isEmpty());

        setPassword(main, "123456", PHONE);
        // Waits for AppInfo to record that the amplifier now has a password.
        AppHost.idleUntil(() -> !info.noPasswordAfterConnect);
        click(showing(main, R.string.dialog_set_password_success), DialogInterface.BUTTON_POSITIVE);
        List<byte[]> sets = amp.commands(DspCommandManager.CMD_SET_PASSWORD);
        assertEquals(1, sets.size());
        // Bytes 3 to 11 of the frame are the nine data bytes made from the password and phone.
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x13, (byte) 0x80, 0x01, 0x38, 0x00, 0x0A},
                Arrays.copyOfRange(sets.get(0), 3, 12));
        // Setting a password does not authorise the app; the page still needs it entered.
        assertFalse(info.isAuthorised);

        // the amplifier holds it: an app that has not read it yet gets it with the next page tap
        info.hasGotPassword = false;
        info.initDevicePasswordInfo();
        tap(main, R.id.tabSecond);
        AppHost.idleUntil(() -> info.hasGotPassword && !SendManager.get().needWait);
        assertEquals(2, amp.commands(DspCommandManager.CMD_GET_PASSWORD).size());
        assertEquals("123456", info.hardwarePassword);
        assertEquals(PHONE, info.hardwarePhone);

        // A wrong password shows the error and leaves the app unauthorised. The right one
        // authorises it and opens the crossover page on the second tab.
        enterPassword(main, "654321");
        click(showing(main, R.string.dialog_password_error), DialogInterface.BUTTON_POSITIVE);
        assertFalse(info.isAuthorised);
        enterPassword(main, "123456");
        assertTrue(info.isAuthorised);
        assertEquals(R.id.tabSecond, ((RadioGroup) main.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof CrossoverFragment);
    }

    @Test
    public void forgetPasswordClearsItAndResetsTheProfile() throws Exception {
        MainActivity main = host.launchSynced();
        AppInfo info = GsoundApplication.get().getAppInfo();
        setPassword(main, "123456", PHONE);
        AppHost.idleUntil(() -> !info.noPasswordAfterConnect);

        Dialog enter = tap(main, R.id.tabThird);
        // The entry dialog's neutral button asks to forget the password, and the confirmation's
        // positive button sends the clear.
        click(enter, DialogInterface.BUTTON_NEUTRAL);
        click(showing(main, R.string.dialog_forget_password_message), DialogInterface.BUTTON_POSITIVE);
        AppHost.idleUntil(() -> info.noPasswordAfterConnect);
        assertEquals(1, host.amplifier.commands(DspCommandManager.CMD_CLEAR_PASSWORD).size());
        // After the clear, the stored password is the default and the profile is reset: channel 0
        // gain and channel 1 delay read 0.
        assertEquals(AppInfo.DEFAULT_PASSWORD, info.hardwarePassword);
        assertEquals(0f, GsoundApplication.get().profile.channels[0].gain, 0.01);
        assertEquals(0f, GsoundApplication.get().profile.channels[1].delay, 0.01);
        assertFalse(info.isAuthorised);
        // the next tap asks for a new password
        assertNotNull(tap(main, R.id.tabThird).findViewById(R.id.phone_edit));
    }

    /**
     * Taps a page tab as the user does (RadioGroup.check would report the change twice) and
     * returns the dialog it opened.
     */
    private static Dialog tap(MainActivity main, int tab) {
        // Only a dialog shown after the click counts; if none was added, the result is null, which
        // callers then dereference.
        int before = ShadowDialog.getShownDialogs().size();
        main.findViewById(tab).performClick();
        AppHost.idleFor(10);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        return dialogs.size() > before ? dialogs.get(dialogs.size() - 1) : null;
    }

    private static void setPassword(MainActivity main, String password, String phone) {
        Dialog dialog = tap(main, R.id.tabSecond);
        ((EditText) dialog.findViewById(R.id.password_edit)).setText(password);
        ((EditText) dialog.findViewById(R.id.phone_edit)).setText(phone);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void enterPassword(MainActivity main, String password) {
        Dialog dialog = tap(main, R.id.tabSecond);
        // The entry dialog has no phone field, which tells it apart from the set-password dialog
        // that setPassword fills.
        assertEquals(null, dialog.findViewById(R.id.phone_edit));
        ((EditText) dialog.findViewById(R.id.password_edit)).setText(password);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        AppHost.idleFor(10);
        // Every button press used here is expected to close its dialog.
        assertFalse(dialog.isShowing());
    }

    /**
     * The showing dialog with that message (fails if there is none).
     */
    static Dialog showing(MainActivity main, int message) {
        String text = main.getString(message);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs stay in the shown list, so only dialogs still showing are matched.
            TextView view = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
            if (view != null && text.equals(view.getText().toString())) {
                return dialog;
            }
        }
        throw new AssertionError("no dialog saying: " + text);
    }
}
