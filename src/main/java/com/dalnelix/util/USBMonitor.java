/*
 * Connects the app to USB devices that pass its DeviceFilter list. register listens for attach,
 * detach and the permission answer, and it reports devices that are already plugged in. The caller
 * then calls requestPermission, which opens the device at once if access is held, or after the
 * user grants it. Each opened connection is kept by device name until detach, when onDettach and
 * then onDisconnect go to the listener. Call setDeviceFilter before register: with no filters,
 * matches is false for every device and nothing is reported.
 */
package com.dalnelix.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches USB attach and detach for devices that pass the device filter, asks for permission and
 * opens them, and reports each step to its OnDeviceConnectListener.
 */
public class USBMonitor {
    private static final String TAG = "USBMonitor";
    /**
     * Private action for the permission PendingIntent; the same action in the receiver's
     * IntentFilter routes the user's answer back to mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.dalnelix.util.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /** An opened device and its connection. */
    public static class UsbControlBlock {
        private final UsbDevice mDevice;
        private final UsbDeviceConnection mConnection;

        private UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
            mDevice = device;
            mConnection = connection;
        }

        public UsbDevice getDevice() {
            return mDevice;
        }

        public UsbDeviceConnection getConnection() {
            return mConnection;
        }
    }

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final OnDeviceConnectListener mListener;
    private final List<DeviceFilter> mDeviceFilters = new ArrayList<>();
    // Opened devices by device name.
    private final Map<String, UsbControlBlock> mCtrlBlocks = new HashMap<>();
    /**
     * Created in register, so register must run before requestPermission can ask the user.
     */
    private PendingIntent mPermissionIntent;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        mContext = context;
        mListener = listener;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void setDeviceFilter(List<DeviceFilter> filters) {
        mDeviceFilters.clear();
        mDeviceFilters.addAll(filters);
    }

    /**
     * Starts listening. Devices already attached are reported from the main looper, after the
     * caller has finished setting up.
     */
    public void register() {
        // When the user answers, the system broadcasts this intent with EXTRA_DEVICE and
        // EXTRA_PERMISSION_GRANTED added.
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(mUsbReceiver, filter);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (UsbDevice device : mUsbManager.getDeviceList().values()) {
                    if (matches(device)) {
                        mListener.onAttach(device);
                    }
                }
            }
        });
    }

    public void unregister() {
        mContext.unregisterReceiver(mUsbReceiver);
    }

    public void requestPermission(UsbDevice device) {
        // When access is already held, no dialog appears and onConnect is called before
        // requestPermission returns.
        if (mUsbManager.hasPermission(device)) {
            openDevice(device);
        } else {
            DabLog.LOGD(TAG, "requestPermission " + device.getDeviceName());
            mUsbManager.requestPermission(device, mPermissionIntent);
        }
    }

    private boolean matches(UsbDevice device) {
        // The first filter that matches wins; an empty list matches nothing.
        for (DeviceFilter filter : mDeviceFilters) {
            if (filter.matches(device)) {
                return true;
            }
        }
        return false;
    }

    private void openDevice(UsbDevice device) {
        UsbDeviceConnection connection = mUsbManager.openDevice(device);
        // UsbManager.openDevice gives null on failure, and the listener sees it as onCancel, the
        // same as a refused permission.
        if (connection == null) {
            DabLog.LOGD(TAG, "open failed " + device.getDeviceName());
            mListener.onCancel(device);
            return;
        }
        UsbControlBlock ctrlBlock = new UsbControlBlock(device, connection);
        // Keyed by device name so the detach branch can find it; opening the same device again
        // replaces the entry.
        mCtrlBlocks.put(device.getDeviceName(), ctrlBlock);
        // createNew is true on every connect made by this class.
        mListener.onConnect(device, ctrlBlock, true);
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Broadcasts without a device extra are ignored.
            if (device == null) {
                return;
            }
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    openDevice(device);
                } else {
                    mListener.onCancel(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                if (matches(device)) {
                    mListener.onAttach(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // onDettach comes first: the listener may end the process in onDisconnect.
                if (matches(device)) {
                    mListener.onDettach(device);
                }
                // The removal does not depend on the filter, so each opened device gets one
                // onDisconnect and a device never opened gets none.
                UsbControlBlock ctrlBlock = mCtrlBlocks.remove(device.getDeviceName());
                if (ctrlBlock != null) {
                    mListener.onDisconnect(device, ctrlBlock);
                }
            }
        }
    };
}
