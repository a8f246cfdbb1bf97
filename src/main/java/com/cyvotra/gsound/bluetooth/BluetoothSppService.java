/*
 * scanDevice starts the flow. It checks the bonded devices first, and when none match it runs
 * discovery with a timeout. connect opens the socket on a worker thread, and that thread then
 * stays in read for as long as the link lasts. The worker only posts results to mHandler. mHandler
 * updates the flags, passes the output stream to SendManager, calls the listeners and broadcasts
 * each received chunk. isConnected, isConnecting and isDiscovering keep a second scan, connect or
 * discovery from starting while one is already running.
 */
package com.cyvotra.gsound.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyvotra.gsound.manager.SendManager;
import com.cyvotra.gsound.utils.AppUtils;
import com.cyvotra.gsound.utils.Common;
import com.cyvotra.gsound.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

/**
 * Finds the amplifier by name (paired devices first, then discovery), connects to it over SPP and
 * reads what it sends. Every callback runs on the main thread.
 */
public class BluetoothSppService {

    private static final String TAG = BluetoothSppService.class.getSimpleName();
    /**
     * The standard Serial Port Profile service UUID that the RFCOMM socket connects to.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context mContext;
    private final BluetoothAdapter mAdapter;
    private OnDataReceivedListener mDataReceivedListener;
    private BluetoothConnectionListener mConnectionListener;

    private BluetoothDevice mDevice;
    private BluetoothSocket mSocket;
    /**
     * Only mHandler writes this flag. volatile makes isDeviceConnected see the latest value from
     * any thread.
     */
    private volatile boolean isConnected = false;
    /**
     * Set in connect and cleared when the connect succeeds or fails. While it is set, scanDevice
     * returns at once.
     */
    private boolean isConnecting = false;
    private boolean isDiscovering = false;
    /**
     * onDeviceFound reads this when a device turns up. A later scanDevice call replaces it, even
     * in the middle of a discovery.
     */
    private boolean needConnect = false;

    /**
     * Bound to the main looper, so listeners and SendManager are called on the main thread
     * whichever thread sent the message.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Common.MESSAGE_CONNECT_SUCCEED:
                    isConnecting = false;
                    isConnected = true;
                    // msg.obj is the socket's output stream. SendManager writes commands through
                    // it until MESSAGE_DISCONNECTED.
                    SendManager.get().connect((OutputStream) msg.obj, mContext);
                    if (mConnectionListener != null) {
                        mConnectionListener.onConnected();
                    }
                    break;
                case Common.MESSAGE_RECEIVE:
                    byte[] data = (byte[]) msg.obj;
                    if (mDataReceivedListener != null) {
                        mDataReceivedListener.onDataReceived(data);
                    }
                    Intent intent = new Intent(Common.ACTION_RECEIVE_DATA);
                    intent.putExtra(Common.EXTRA_DATA_PACKET, data);
                    intent.putExtra(Common.EXTRA_DATA_ORDER_TYPE, msg.arg1);
                    mContext.sendBroadcast(intent);
                    break;
                case Common.MESSAGE_EXCEPTION_RECEIVE:
                    if (mDataReceivedListener != null) {
                        mDataReceivedListener.receivedException();
                    }
                    mContext.sendBroadcast(new Intent(Common.ACTION_RECEIVE_EXCEPTION));
                    break;
                case Common.MESSAGE_DISCONNECTED:
                    // After this point mSocket is null and isConnecting was cleared earlier, so
                    // scanDevice can start a new search.
                    closeSocket();
                    isConnected = false;
                    SendManager.get().disconnect();
                    if (mConnectionListener != null) {
                        mConnectionListener.onDisconnected();
                    }
                    break;
                // Only searchTimeOutRunnable sends this, after it has already stopped the
                // discovery.
                case Common.MESSAGE_CONNECT_TIME_OUT:
                    if (mConnectionListener != null) {
                        mConnectionListener.onConnectTimeOut();
                    }
                    break;
            }
        }
    };

    /**
     * Registered only while isDiscovering is set. onDeviceFound unregisters it, so the first
     * matching device found is the one used.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null && isDspDevice(device)) {
                    LogUtil.d(TAG, "found " + device.getName());
                    onDeviceFound(device);
                }
            }
        }
    };

    /**
     * startDiscovery posts this and stopDiscovery removes it, so it runs only when no amplifier is
     * found within SEARCH_DEVICE_TIME_OUT milliseconds.
     */
    private final Runnable searchTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.d(TAG, "search device time out");
            stopDiscovery();
            mHandler.sendEmptyMessage(Common.MESSAGE_CONNECT_TIME_OUT);
        }
    };

    public BluetoothSppService(Context context) {
        mContext = context;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void setDataReceivedListener(OnDataReceivedListener listener) {
        mDataReceivedListener = listener;
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        mConnectionListener = listener;
    }

    /**
     * Null where the phone has no Bluetooth.
     */
    public BluetoothAdapter getBluetoothAdapter() {
        return mAdapter;
    }

    public boolean isDeviceConnected() {
        return isConnected;
    }

    public String getDeviceName() {
        return mDevice == null ? null : mDevice.getName();
    }

    /**
     * Looks for the amplifier, and connects to it when needConnect is true. A search already under
     * way goes on with the new needConnect.
     */
    public void scanDevice(boolean needConnect) {
        // Returns without calling any listener when there is no adapter, a link is already up or a
        // connect is running.
        if (mAdapter == null || isConnected || isConnecting) {
            return;
        }
        this.needConnect = needConnect;
        // A matching bonded device skips discovery. If several match, the first one the set
        // iterates to is used.
        Set<BluetoothDevice> bondedDevices = mAdapter.getBondedDevices();
        if (bondedDevices != null) {
            for (BluetoothDevice device : bondedDevices) {
                if (isDspDevice(device)) {
                    onDeviceFound(device);
                    return;
                }
            }
        }
        startDiscovery();
    }

    private void startDiscovery() {
        // A second call during a search does not register the receiver again or post a second
        // timeout.
        if (!isDiscovering) {
            isDiscovering = true;
            mContext.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            mAdapter.startDiscovery();
            mHandler.postDelayed(searchTimeOutRunnable, Common.SEARCH_DEVICE_TIME_OUT);
        }
    }

    private boolean isDspDevice(BluetoothDevice device) {
        String name = device.getName();
        // Devices are matched by name prefix. A device whose getName returns null never matches.
        return name != null && (name.startsWith(Common.DSP_BASE_NAME1) || name.startsWith(Common.DSP_BASE_NAME2));
    }

    private void onDeviceFound(BluetoothDevice device) {
        // Does nothing when no discovery is running, as in the bonded-device path.
        stopDiscovery();
        mDevice = device;
        // With needConnect false the device is only remembered, and getDeviceName reports its
        // name.
        if (needConnect) {
            connect(device);
        }
    }

    private void stopDiscovery() {
        if (isDiscovering) {
            isDiscovering = false;
            mHandler.removeCallbacks(searchTimeOutRunnable);
            mContext.unregisterReceiver(discoveryReceiver);
            mAdapter.cancelDiscovery();
        }
    }

    private void connect(final BluetoothDevice device) {
        // Set before the thread starts, so a scanDevice call straight after this returns early.
        isConnecting = true;
        if (mConnectionListener != null) {
            mConnectionListener.startConnect();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    // socket.connect() blocks until the link is up or it throws, which is why this
                    // runs on its own thread.
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    // Written here on the worker thread; closeSocket reads and clears it on the
                    // main thread.
                    mSocket = socket;
                    // Success is posted before the read loop starts. The handler marks the link up
                    // and gives SendManager the stream while this thread goes on into the blocking
                    // read.
                    mHandler.obtainMessage(Common.MESSAGE_CONNECT_SUCCEED, socket.getOutputStream()).sendToTarget();
                    read(socket.getInputStream());
                } catch (IOException e) {
                    LogUtil.e(TAG, "connect failed", e);
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // A paired amplifier that doesn't answer is looked for by discovery, which
                    // gives up after SEARCH_DEVICE_TIME_OUT.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            isConnecting = false;
                            startDiscovery();
                        }
                    });
                }
            }
        }, "spp-connect").start();
    }

    /**
     * Runs on the connect thread while the link lasts. Each chunk carries SendManager's type as it
     * was when the chunk came, because the reply it answers is matched by that type. The end of the
     * link is reported as a failed read, then as a lost link.
     */
    private void read(InputStream inputStream) {
        // A chunk is whatever one read returns, at most 1024 bytes, so one frame can be split over
        // chunks or several frames can arrive in one chunk.
        byte[] buffer = new byte[1024];
        try {
            int length;
            // The loop ends when read returns -1 or throws. Closing the Bluetooth socket makes a
            // blocked read throw.
            while ((length = inputStream.read(buffer)) >= 0) {
                if (length > 0) {
                    // Copied because the next read reuses buffer while the handler still holds the
                    // message.
                    byte[] data = Arrays.copyOf(buffer, length);
                    LogUtil.d(TAG, "received:" + AppUtils.getHexString(data));
                    mHandler.obtainMessage(Common.MESSAGE_RECEIVE, SendManager.get().type, 0, data).sendToTarget();
                }
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "read failed", e);
        }
        // Both messages go out however the loop ended, and in this order, so receivedException
        // comes before onDisconnected.
        mHandler.sendEmptyMessage(Common.MESSAGE_EXCEPTION_RECEIVE);
        mHandler.sendEmptyMessage(Common.MESSAGE_DISCONNECTED);
    }

    private void closeSocket() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                LogUtil.e(TAG, "close failed", e);
            }
            // Cleared so that a later MESSAGE_DISCONNECTED does not close the socket a second
            // time.
            mSocket = null;
        }
    }

    /**
     * onDataReceived gets each raw chunk on the main thread. receivedException fires once, when
     * the read loop ends.
     */
    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data);

        void receivedException();
    }

    /**
     * startConnect fires on every connect attempt, including a retry after discovery.
     * onConnectTimeOut fires only when discovery times out.
     */
    public interface BluetoothConnectionListener {
        void startConnect();

        void onConnected();

        void onDisconnected();

        void onConnectTimeOut();
    }
}
