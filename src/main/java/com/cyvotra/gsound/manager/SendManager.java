/*
 * Serialises commands to a DSP device over one OutputStream through a process-wide singleton.
 * Callers queue byte arrays with sendValue or sendNeedReturn, and commands that expect a reply
 * carry a three-byte trailer. execute() drains the queue on the writer thread; on a reply command
 * it strips the trailer, records the type, sets needWait and arms a timeout, which halts draining
 * until sendComplete() or the timeout clears needWait and drains again. Nothing queued is written
 * until connect() has set the stream and handShakeComplete() has set handShake. The handshake
 * itself goes straight to the stream.
 */
package com.cyvotra.gsound.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.cyvotra.gsound.dsp.DspCommandManager;
import com.cyvotra.gsound.utils.AppUtils;
import com.cyvotra.gsound.utils.ByteUtils;
import com.cyvotra.gsound.utils.Common;
import com.cyvotra.gsound.utils.LogUtil;

import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

public class SendManager {

    private String TAG = SendManager.class.getSimpleName();

    private OutputStream mOutStream;
    private BlockingQueue sendValues;
    private Context mContext;
    /**
     * True while a reply is awaited, and the writer loop stops between commands while it is set.
     * It is read and written from callers, the writer thread and the handler's thread.
     */
    public boolean needWait = false;
    private Handler mHandler;
    /**
     * The one thread that writes to the stream, so commands go out in order and 20 ms apart.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "SendManager");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Marker byte: any queued command whose third- and second-to-last bytes both equal it is
     * treated as expecting a reply.
     */
    private byte ACK = -0x12;

    /**
     * Type of the command whose reply is awaited; waitTimeRunnable switches on it to pick the
     * failure broadcast.
     */
    public int type;

    /**
     * Types carried in the trailer's last byte. execute() gives TYPE_READ_PROFILES and
     * TYPE_OPEN_SCENE the longer sync timeout, and waitTimeRunnable maps some types to exception
     * broadcasts.
     */
    public static final byte TYPE_HAND_SHAKE = 0;
    public static final byte TYPE_INIT_PROFILES = 1;
    public static final byte TYPE_READ_PROFILES = 3;
    public static final byte TYPE_NORMAL_COMMEND = 4;
    public static final byte TYPE_FILE_COMMEND = 5;
    public static final byte TYPE_SWITCH_SOURCE = 6;

    public static final byte TYPE_SAVE_SCENE = 7;

    public static final byte TYPE_OPEN_SCENE = 8;

    public static final byte TYPE_SAVE_SCENE_OTHER = 9;

    public static final byte TYPE_GAIN_CMD = 10;

    public static final byte TYPE_HP_CMD = 11;

    public static final byte TYPE_LP_CMD = 12;

    public static final byte TYPE_GET_PASSWORD = 18;

    public static final byte TYPE_SET_PASSWORD = 19;

    public static final byte TYPE_CLEAR_PASSWORD = 20;

    public static final byte TYPE_CHANGE_PASSWORD = 21;

    public static final byte TYPE_Switch_Scene = 24;


    public boolean handShake;

    private DspCommandManager commandManager;

    private static final SendManager sendManager = new SendManager();

    private SendManager() {
        // Unbounded, so put() never blocks a sender that holds this monitor while a reply is
        // awaited.
        this.sendValues = new LinkedBlockingQueue();
        // Handler() binds to the Looper of the thread that first initialises this class, which is
        // where waitTimeRunnable will run; that thread must have a Looper or the constructor
        // throws.
        this.mHandler = new Handler();
        this.commandManager = new DspCommandManager();
    }

    public static SendManager get() {
        return sendManager;
    }

    /**
     * Drops anything queued for an earlier stream and closes the handshake gate, so nothing is
     * sent until handShakeComplete(). The Context stored here is what timeout broadcasts use.
     */
    public void connect(OutputStream outputStream, Context context) {
        this.mOutStream = outputStream;
        sendValues.clear();
        this.mContext = context;
        this.handShake = false;
        needWait = false;
        if (commandManager == null) {
            commandManager = new DspCommandManager();
        }
    }

    public void disconnect() {
        this.mOutStream = null;
        this.handShake = false;
        needWait = false;
        sendValues.clear();
    }

    //握手
    public void handShakeDevice() {
        // Written directly rather than queued, because execute() refuses to run before handShake
        // is true. needWait and type make a missed answer raise a sync exception broadcast.
        if (mOutStream != null) {
            byte[] values = commandManager.genHandShakeCommand();
            try {
                LogUtil.d(TAG, "握手:" + AppUtils.getHexString(values));
                needWait = true;
                type = TYPE_HAND_SHAKE;
                mHandler.postDelayed(waitTimeRunnable, Common.DEFAULT_READ_TIME_OUT);
                this.mOutStream.write(values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void initCommand() {
        byte[] values = commandManager.getReadSourceCmd();
        sendNeedReturn(values, TYPE_INIT_PROFILES);
        LogUtil.d(TAG, "初始化设备数据:" + AppUtils.getHexString(values));
    }

    /**
     * Called when the device answers the handshake: it opens the gate in execute() and releases
     * the wait that handShakeDevice() set.
     */
    public void handShakeComplete() {
        handShake = true;
        LogUtil.d(TAG, "握手完成");
        sendComplete();
        execute();
    }

    /**
     * Called when the awaited reply arrives. It clears the wait, cancels the pending timeout so
     * that timeout cannot fire against a later command, and resumes draining.
     */
    public synchronized void sendComplete() {
        this.needWait = false;
        LogUtil.d(TAG, "读取数据结束:type=" + this.type);
        mHandler.removeCallbacks(waitTimeRunnable);
        execute();
    }

    public void readCurrentProfiles() {
        byte[] values = commandManager.getReadCurrentProfilesCmd();
        LogUtil.d(TAG, "readCurrentProfiles:" + AppUtils.getHexString(values));
        // Same effect as sendNeedReturn with TYPE_READ_PROFILES: the command is marked for a
        // reply, then queued.
        values = addNeedWait(values, TYPE_READ_PROFILES);
        sendValue(values);
    }

    // appends ACK, ACK and the command type so execute() knows to wait for a reply
    private synchronized byte[] addNeedWait(byte[] values, byte type) {
        byte[] temp = ByteUtils.appendByteArray(values, ACK);
        temp = ByteUtils.appendByteArray(temp, ACK);
        temp = ByteUtils.appendByteArray(temp, type);
        return temp;
    }

    /**
     * Queues a command that needs no reply. It is dropped when no stream is set and stays queued
     * until the handshake completes.
     */
    public synchronized void sendValue(byte[] values) {
        if (mOutStream != null) {
            try {
                this.sendValues.put(values);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            execute();
        }
    }

    /**
     * Appends the reply trailer before queueing, so when the writer reaches this command it stops
     * draining until the reply arrives or the timeout fires.
     */
    public synchronized void sendNeedReturn(byte[] value, byte type) {
        if (mOutStream != null) {
            try {
                this.sendValues.put(addNeedWait(value, type));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            execute();
        }
    }


    /**
     * Drains the queue on the writer thread until it is empty or a reply is awaited. It runs only
     * when connected, handshaken and not waiting.
     */
    private synchronized void execute() {
        if (mOutStream != null && handShake && !needWait) {
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] command;
                        // needWait is rechecked on each pass, so after a reply command is written
                        // the loop ends and later commands stay queued.
                        while (!sendValues.isEmpty() && !needWait) {
                            command = (byte[]) sendValues.take();
                            if (command != null) {
                                int len = command.length;
                                // Trailer example: a 10-byte array ending ACK, ACK, 3 sends only
                                // its first 7 bytes, sets type to TYPE_READ_PROFILES and arms the
                                // sync timeout.
                                if (command[len - 2] == ACK && command[len - 3] == ACK) {
                                    type = command[len - 1];
                                    command = ByteUtils.copyOfRange(command, 0, len - 3);
                                    // Set before the write, so a reply that arrives quickly finds
                                    // the wait in place and its sendComplete() releases it instead
                                    // of being overwritten afterwards.
                                    needWait = true;
                                    if (type == TYPE_READ_PROFILES || type == TYPE_OPEN_SCENE) {
                                        mHandler.postDelayed(waitTimeRunnable, Common.DEFAULT_SYNC_TIME_OUT);
                                    } else {
                                        mHandler.postDelayed(waitTimeRunnable, Common.DEFAULT_READ_TIME_OUT);
                                    }

                                }
                                LogUtil.d(TAG, "发送数据:length=" + command.length + "," + AppUtils.getHexString(command));
                                SendManager.this.mOutStream.write(command);
                                Thread.sleep(20);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure, including a write error, schedules a new drain, which runs
                        // only if the manager is still connected, handshaken and not waiting.
                        execute();
                    }
                }
            });
        }
    }

    /**
     * Posted on mHandler for each awaited reply. If the wait is still set when it runs, it
     * broadcasts an exception for some types, then abandons that reply and resumes sending the
     * rest of the queue.
     */
    private Runnable waitTimeRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.d(TAG, "6s时间到:" + needWait);
            if (needWait) {
                switch (type) {
                    case TYPE_HAND_SHAKE:
                        broadcastUpdate(Common.ACTION_SYNC_EXCEPTION);
                        break;
                    case TYPE_INIT_PROFILES:
                        break;
                    case TYPE_READ_PROFILES:
                        broadcastUpdate(Common.ACTION_SYNC_EXCEPTION);
                        break;

                    case TYPE_SWITCH_SOURCE:
                        break;

                    case TYPE_SAVE_SCENE:
                        broadcastUpdate(Common.ACTION_SAVE_SCENE_EXCEPTION);
                        break;

                    case TYPE_OPEN_SCENE:
                        broadcastUpdate(Common.ACTION_OPEN_SCENE_EXCEPTION);
                        break;

                    case TYPE_SAVE_SCENE_OTHER:
                        broadcastUpdate(Common.ACTION_SAVE_SCENE_EXCEPTION);
                        break;

                    case TYPE_GAIN_CMD:
                        break;

                    case TYPE_HP_CMD:
                        break;

                    case TYPE_LP_CMD:
                        break;
                    case TYPE_NORMAL_COMMEND:
                        break;
                    case TYPE_FILE_COMMEND:
                        broadcastUpdate(Common.ACTION_SAVE_SCENE_EXCEPTION);
                        break;
                    case TYPE_Switch_Scene:
                        break;
                    default:
                        break;
                }
                needWait = false;
                execute();
            }
        }
    };

    /**
     * Uses the Context from connect(), so a timeout before any connect has no Context to send
     * with.
     */
    private void broadcastUpdate(String action) {
        mContext.sendBroadcast(new Intent(action));
    }

}
