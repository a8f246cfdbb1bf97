/*
 * Stand-in for the DSP amplifier on Bluetooth, which can't be had here. It sits on the far end of
 * Robolectric's SPP socket and speaks the app's own protocol (the frames of DspCommandManager):
 * every answer comes from what it was sent and what it holds. One long-lived thread reads the
 * app's commands and writes the answers, flushing after each.
 */
package com.cyvotra.gsound.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import com.cyvotra.gsound.dsp.DspCommandManager;
import com.cyvotra.gsound.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Amplifier implements AutoCloseable {

    private static final int SLOTS = 6;

    private final InputStream fromApp;
    private final OutputStream toApp;
    private final Thread thread;
    private final List<byte[]> commands = new ArrayList<>();
    private volatile boolean running = true;

    private int source;
    private int mainVolume;
    private int subVolume;
    private int scene;
    private final byte[][] slots = new byte[SLOTS][];
    private byte[] password = new byte[3];
    private byte[] phone = new byte[6];

    private boolean saving;
    private int saveSlot;
    private int settingsLength;
    private ByteArrayOutputStream file;

    /**
     * Starts with the given ceoff bytes as scene 0, no password, source and volumes as given
     * (volumes on the device scale: 0 loudest).
     */
    public Amplifier(BluetoothSocket socket, byte[] ceoff, int source, int mainVolume, int subVolume) {
        this.fromApp = shadowOf(socket).getOutputStreamSink();
        this.toApp = shadowOf(socket).getInputStreamFeeder();
        this.slots[0] = ceoff;
        this.source = source;
        this.mainVolume = mainVolume;
        this.subVolume = subVolume;
        this.thread = new Thread(this::loop, "amplifier");
        this.thread.setDaemon(true);
        this.thread.start();
    }

    private void loop() {
        byte[] pending = new byte[0];
        byte[] buffer = new byte[1024];
        while (running) {
            int n;
            try {
                // A Bluetooth link delivers every write at once, but the pipe wakes a blocked
                // reader only on flush() or after 1 s, and the app does not flush: poll instead,
                // every 1 ms while the app is busy and every 20 ms after a second of quiet.
                int idle = 0;
                while (running && fromApp.available() == 0) {
                    Thread.sleep(idle++ < 1000 ? 1 : 20);
                }
                n = fromApp.read(buffer);
            } catch (IOException e) {
                // "Pipe broken": the app writes from short-lived threads, and the pipe gives up
                // waiting once the last writer has ended. The next write revives it.
                continue;
            } catch (InterruptedException e) {
                break;
            }
            if (n < 0) {
                break;
            }
            pending = concat(pending, Arrays.copyOf(buffer, n));
            try {
                pending = handleFrames(pending);
            } catch (IOException e) {
                System.err.println("amplifier: " + e);
                break;
            }
        }
    }

    /**
     * Answers every whole frame in bytes and returns what is left over.
     */
    private byte[] handleFrames(byte[] bytes) throws IOException {
        int start = 0;
        while (start < bytes.length) {
            if (bytes[start] != DspCommandManager.HEADER) {
                start++;
                continue;
            }
            if (start + 1 >= bytes.length) {
                break;
            }
            int end = start + (bytes[start + 1] & 0xFF) + 4;
            if (end > bytes.length) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(bytes, start, end);
            synchronized (this) {
                commands.add(frame);
            }
            boolean valid = frame[frame.length - 1] == DspCommandManager.TAIL
                    && DspCommandManager.checksum(frame, 1, frame.length - 2) == frame[frame.length - 2];
            byte[] answer = valid ? answer(frame[2], Arrays.copyOfRange(frame, 3, frame.length - 2))
                    : new byte[]{Common.NACK};
            if (answer != null) {
                toApp.write(answer);
                toApp.flush();
            }
            start = end;
        }
        return Arrays.copyOfRange(bytes, start, bytes.length);
    }

    private synchronized byte[] answer(byte cmd, byte[] data) {
        switch (cmd) {
            case DspCommandManager.CMD_HAND_SHAKE:
                return ack(true);
            case DspCommandManager.CMD_READ_STATUS:
                int slotBits = 0;
                for (int i = 0; i < SLOTS; i++) {
                    if (slots[i] != null) {
                        slotBits |= 1 << i;
                    }
                }
                return reply(cmd, (byte) source, (byte) mainVolume, (byte) subVolume, (byte) scene,
                        (byte) slotBits, (byte) (slotBits >> 8));
            case DspCommandManager.CMD_READ_PROFILE:
                return dump(slots[scene]);
            case DspCommandManager.CMD_MAIN_VOLUME:
                mainVolume = data[0];
                return null;
            case DspCommandManager.CMD_SUB_VOLUME:
                subVolume = data[0];
                return null;
            case DspCommandManager.CMD_SOURCE:
                source = data[0] - 0x51;
                return ack(true);
            case DspCommandManager.CMD_SCENE:
                boolean filled = data[0] >= 0 && data[0] < SLOTS && slots[data[0]] != null;
                if (filled) {
                    scene = data[0];
                }
                return ack(filled);
            case DspCommandManager.CMD_HPF:
            case DspCommandManager.CMD_LPF:
            case DspCommandManager.CMD_GAIN:
            case DspCommandManager.CMD_DELAY:
            case DspCommandManager.CMD_EQ:
            case DspCommandManager.CMD_EQ_BYPASS:
                if (!saving) {
                    return null;
                }
                settingsLength += data.length + 1;
                return ack(true);
            case DspCommandManager.CMD_GET_PASSWORD:
                return reply(cmd, concat(password, phone));
            case DspCommandManager.CMD_SET_PASSWORD:
                password = Arrays.copyOfRange(data, 0, 3);
                phone = Arrays.copyOfRange(data, 3, 9);
                return ack(true);
            case DspCommandManager.CMD_CLEAR_PASSWORD:
                password = new byte[3];
                phone = new byte[6];
                return ack(true);
            case DspCommandManager.CMD_SAVE_START:
                saving = data[0] >= 0 && data[0] < SLOTS;
                saveSlot = data[0];
                settingsLength = 0;
                return ack(saving);
            case DspCommandManager.CMD_SAVE_SETTINGS_END:
                return ack(saving && int32(data) == settingsLength);
            case DspCommandManager.CMD_SAVE_FILE_START:
                file = new ByteArrayOutputStream();
                return ack(saving && data[0] == saveSlot);
            case DspCommandManager.CMD_SAVE_FILE_DATA:
                boolean open = saving && file != null && data.length <= 64;
                if (open) {
                    file.write(data, 0, data.length);
                }
                return ack(open);
            case DspCommandManager.CMD_SAVE_FILE_END:
                return ack(saving && file != null && int32(data) == file.size());
            case DspCommandManager.CMD_SAVE_COMMIT:
                boolean stored = saving && file != null && file.size() == DspCommandManager.CEOFF_LENGTH;
                if (stored) {
                    slots[saveSlot] = file.toByteArray();
                }
                saving = false;
                file = null;
                return ack(stored);
            default:
                return ack(false);
        }
    }

    private static byte[] ack(boolean ok) {
        return new byte[]{ok ? Common.ACK : Common.NACK};
    }

    /**
     * BB LEN CMD DATA.. CHK
     */
    private static byte[] reply(byte cmd, byte... data) {
        byte[] frame = new byte[data.length + 4];
        frame[0] = DspCommandManager.REPLY_HEADER;
        frame[1] = (byte) (data.length + 1);
        frame[2] = cmd;
        System.arraycopy(data, 0, frame, 3, data.length);
        frame[frame.length - 1] = (byte) DspCommandManager.checksum(frame, 1, frame.length - 1);
        return frame;
    }

    /**
     * BC LENH LENL 03 DATA.. CHK
     */
    private static byte[] dump(byte[] ceoff) {
        int length = ceoff.length + 1;
        byte[] frame = new byte[ceoff.length + 5];
        frame[0] = DspCommandManager.DUMP_HEADER;
        frame[1] = (byte) (length >> 8);
        frame[2] = (byte) length;
        frame[3] = DspCommandManager.CMD_READ_PROFILE;
        System.arraycopy(ceoff, 0, frame, 4, ceoff.length);
        frame[frame.length - 1] = (byte) DspCommandManager.checksum(frame, 1, frame.length - 1);
        return frame;
    }

    private static int int32(byte[] data) {
        return ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Every command frame received so far, in order.
     */
    public synchronized List<byte[]> commands() {
        return new ArrayList<>(commands);
    }

    /**
     * The command frames with that command code received so far, in order.
     */
    public synchronized List<byte[]> commands(byte cmd) {
        List<byte[]> result = new ArrayList<>();
        for (byte[] frame : commands) {
            if (frame.length > 2 && frame[2] == cmd) {
                result.add(frame);
            }
        }
        return result;
    }

    /**
     * The ceoff bytes held in a scene slot, null for an empty one.
     */
    public synchronized byte[] slot(int index) {
        return slots[index];
    }

    /**
     * Sets the volumes on the device scale (39 and 24 mute), as before the app connects.
     */
    public synchronized void volumes(int mainVolume, int subVolume) {
        this.mainVolume = mainVolume;
        this.subVolume = subVolume;
    }

    /**
     * Puts ceoff bytes into a scene slot, as a scene saved there earlier.
     */
    public synchronized void store(int slot, byte[] ceoff) {
        slots[slot] = ceoff;
    }

    public synchronized int mainVolume() {
        return mainVolume;
    }

    public synchronized int subVolume() {
        return subVolume;
    }

    public synchronized int source() {
        return source;
    }

    public synchronized int scene() {
        return scene;
    }

    /**
     * Ends the link as a lost one: the app reads the end of its stream.
     */
    @Override
    public void close() throws IOException {
        running = false;
        toApp.close();
        thread.interrupt();
    }
}
