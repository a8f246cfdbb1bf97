package com.cyvotra.gsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvotra.gsound.host.VendorServer;
import com.cyvotra.gsound.storage.DspPreferenceUtil;
import com.cyvotra.gsound.ui.activity.MainActivity;
import com.cyvotra.gsound.view.AdShowDialog;
import com.dps.gsound.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * At start MainActivity reads advertise.xml from the vendor's server, keeps the tuning-file list
 * in preferences and shows the picture with its countdown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdvertisementTest {

    private static final String TUNE_URL = "http://vendor.example/files/tune/";
    private static final String TUNE_FILES = "Rock.ceoff,Jazz.ceoff";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void showsPictureAndCountsDown() throws Exception {
        try (AppHost host = new AppHost()) {
            host.pairAmplifier(AppHost.startingCeoff());
            MainActivity main = host.launch(true);
            AppHost.idleUntil(() -> ad() != null);
            Dialog ad = ad();
            assertEquals(Arrays.asList("/files/advertise.xml", "/files/ad.png"), host.server.requests());
            assertTuneFiles(main);
            ImageView picture = ad.findViewById(R.id.welcomeImage);
            byte[] png = Files.readAllBytes(new File("stubs/vendor/files/ad.png").toPath());
            assertTrue(((BitmapDrawable) picture.getDrawable()).getBitmap()
                    .sameAs(BitmapFactory.decodeByteArray(png, 0, png.length)));

            TextView seconds = ad.findViewById(R.id.adTimeOutText);
            assertEquals("5", seconds.getText().toString());
            AppHost.idleFor(1000);
            assertEquals("4", seconds.getText().toString());
            AppHost.idleFor(3800);
            assertTrue("shown for 5 s", ad.isShowing());
            AppHost.idleFor(400);
            assertFalse(ad.isShowing());
            assertEquals("0", seconds.getText().toString());
        }
    }

    @Test
    public void hiddenAdvertisementStillGivesTuneFiles() throws Exception {
        File files = temp.newFolder("files");
        Files.write(new File(files, "advertise.xml").toPath(), ("<Advertise><Release name=\"Off\" version=\"1.0\""
                + " show=\"no\" seconds=\"5\">http://vendor.example/files/ad.png</Release>\n"
                + "<TuneFilesEN url=\"" + TUNE_URL + "\">" + TUNE_FILES + "</TuneFilesEN>\n"
                + "<TuneFilesCN url=\"" + TUNE_URL + "\">" + TUNE_FILES + "</TuneFilesCN></Advertise>")
                .getBytes(StandardCharsets.UTF_8));
        try (AppHost host = new AppHost(); VendorServer server = new VendorServer(temp.getRoot())) {
            host.pairAmplifier(AppHost.startingCeoff());
            MainActivity main = host.launch(true);
            AppHost.idleUntil(() -> !DspPreferenceUtil.getString(main, "TuneFilesCN_Values", "").isEmpty());
            for (int i = 0; i < 30; i++) {
                AppHost.idleFor(10);
                Thread.sleep(10);
            }
            assertTuneFiles(main);
            assertEquals(Collections.singletonList("/files/advertise.xml"), server.requests());
            assertNull(ad());
        }
    }

    private static void assertTuneFiles(MainActivity main) {
        assertEquals(TUNE_URL, DspPreferenceUtil.getString(main, "TuneFilesEN_Url", ""));
        assertEquals(TUNE_FILES, DspPreferenceUtil.getString(main, "TuneFilesEN_Values", ""));
        assertEquals(TUNE_URL, DspPreferenceUtil.getString(main, "TuneFilesCN_Url", ""));
        assertEquals(TUNE_FILES, DspPreferenceUtil.getString(main, "TuneFilesCN_Values", ""));
    }

    private static Dialog ad() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AdShowDialog) {
                return dialog;
            }
        }
        return null;
    }
}
