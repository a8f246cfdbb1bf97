/*
 * Runs the whole start of the app with a paired Amplifier holding the starting ceoff, skips the
 * advertisement dialog and waits for the synced home page. Along the way it writes the
 * advertisement and home screens as PNGs and the Android log as a text file under target/start,
 * then prints the synced profile.
 */
package com.cyvotra.gsound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.cyvotra.gsound.ui.activity.MainActivity;
import com.cyvotra.gsound.view.AdShowDialog;
import com.dps.gsound.R;

import java.io.File;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start in its host (README): from WelcomeActivity to the synced home page, with the
 * amplifier and web-server stand-ins. Writes the log and PNGs of the screens to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final File OUT = new File("target/start");

    @Test
    public void start() throws Exception {
        OUT.mkdirs();
        try (PrintStream log = new PrintStream(new File(OUT, "log.txt"), "UTF-8");
             AppHost host = new AppHost()) {
            // ShadowLog writes each log line into the file while the test runs; the finally block
            // unhooks it so nothing writes to the closed stream later.
            ShadowLog.stream = log;
            host.pairAmplifier(AppHost.startingCeoff());
            MainActivity main = host.launch(true);
            AppHost.idleUntil(() -> AppHost.shown(AdShowDialog.class) != null);
            Dialog ad = AppHost.shown(AdShowDialog.class);
            AppHost.idleFor(100);
            AppHost.png(ad.getWindow().getDecorView(), OUT, "advertisement.png");
            ad.findViewById(R.id.adSkipBtn).performClick();
            AppHost.idleUntil(AppHost::synced);
            AppHost.idleFor(100);
            AppHost.png(main.getWindow().getDecorView(), OUT, "home.png");
            System.out.println("home page: " + GsoundApplication.get().profile + "; screens in " + OUT);
        } finally {
            ShadowLog.stream = null;
        }
    }
}
