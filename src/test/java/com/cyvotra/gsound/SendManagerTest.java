/*
 * Exercises the SendManager singleton on its own, writing into a ByteArrayOutputStream that never
 * answers, so the test drives every reply and time-out. The first test checks that queued commands
 * wait for handShakeComplete. It also checks that a command sent with sendNeedReturn holds back
 * the rest until sendComplete, and that a long burst of sends does not block its sender. The
 * second test checks the time-out broadcasts for the handshake and for a save step, and that the
 * queue moves on afterwards.
 */
package com.cyvotra.gsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.cyvotra.gsound.dsp.DspCommandManager;
import com.cyvotra.gsound.manager.SendManager;
import com.cyvotra.gsound.utils.Common;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SendManager holds the queue until the handshake, waits for each reply, and gives up after its
 * time-out with a broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class SendManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DspCommandManager commands = new DspCommandManager();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * The instance is shared by every test, so connect disconnects it before attaching the fresh
     * stream.
     */
    private final SendManager sendManager = SendManager.get();

    @Before
    public void connect() {
        sendManager.disconnect();
        sendManager.connect(out, app);
    }

    @Test
    public void queueWaitsForHandshakeAndForEachReply() throws Exception {
        byte[] status = commands.getReadSourceCmd();
        byte[] volume = commands.genSetMainVolumeCommand(9);
        sendManager.sendNeedReturn(status, SendManager.TYPE_INIT_PROFILES);
        sendManager.sendValue(volume);
        sendManager.handShakeDevice();
        byte[] handshake = commands.genHandShakeCommand();
        // Before the handshake completes only the handshake frame is written; the status and
        // volume commands stay queued.
        assertArrayEquals(handshake, out.toByteArray());

        sendManager.handShakeComplete();
        // Once released, the status command goes out and sets type, and the volume command waits
        // behind it for a reply.
        AppHost.idleUntil(() -> out.size() == handshake.length + status.length);
        assertEquals(SendManager.TYPE_INIT_PROFILES, sendManager.type);
        Thread.sleep(100);
        assertEquals("nothing goes out while a reply is awaited", handshake.length + status.length, out.size());
        // more than 1024 commands queue up meanwhile without blocking their sender
        Thread sender = new Thread(() -> {
            for (int i = 0; i < 1100; i++) {
                sendManager.sendValue(volume);
            }
        });
        sender.start();
        // The join is bounded at 5 s; a sender still alive afterwards would mean sendValue blocked
        // on a full queue.
        sender.join(5000);
        assertFalse(sender.isAlive());

        sendManager.sendComplete();
        // After sendComplete the queue drains: at least two volume frames follow the status frame.
        AppHost.idleUntil(() -> out.size() >= handshake.length + status.length + 2 * volume.length);
        assertFalse(sendManager.needWait);
        sendManager.disconnect();
    }

    @Test
    public void timeOutBroadcastsByTypeAndFreesTheQueue() throws Exception {
        sendManager.handShakeDevice();
        // Nothing answers the handshake, so the sync exception is broadcast within 6 s.
        AppHost.idleFor(6000);
        assertTrue(broadcasts().contains(Common.ACTION_SYNC_EXCEPTION));
        // Setting the flag directly lets the queue go out without a handShakeComplete.
        sendManager.handShake = true;

        byte[] step1 = commands.getStep1Command((byte) 2);
        byte[] gain = commands.getGainCmd(0, -5f, 1, 1);
        int before = out.size();
        sendManager.sendNeedReturn(step1, SendManager.TYPE_SAVE_SCENE);
        sendManager.sendValue(gain);
        AppHost.idleUntil(() -> out.size() == before + step1.length);
        // The save time-out falls between 5.9 s and 6 s after step 1 was written.
        AppHost.idleFor(5900);
        assertFalse(broadcasts().contains(Common.ACTION_SAVE_SCENE_EXCEPTION));
        AppHost.idleFor(100);
        assertTrue(broadcasts().contains(Common.ACTION_SAVE_SCENE_EXCEPTION));
        // After the time-out the gain command queued behind step 1 goes out, so the queue is no
        // longer held.
        AppHost.idleUntil(() -> out.size() == before + step1.length + gain.length);
    }

    private List<String> broadcasts() {
        List<String> actions = new java.util.ArrayList<>();
        // Collects the action of every broadcast the application has sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
