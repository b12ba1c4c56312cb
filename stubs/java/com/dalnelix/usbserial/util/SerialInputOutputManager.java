// Stand-in for the usb-serial-for-android SerialInputOutputManager, which is not served here: a
// thread that reads a serial port and hands what it reads to a listener.
package com.dalnelix.usbserial.util;

import com.dalnelix.usbserial.driver.UsbSerialPort;

public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort mPort;
    private volatile Listener mListener;
    private volatile boolean mRunning = false;
    private Thread mThread;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        mPort = port;
        mListener = listener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void start() {
        mRunning = true;
        mThread = new Thread(this, SerialInputOutputManager.class.getSimpleName());
        mThread.start();
    }

    /**
     * Ends the thread even while a read waits: the interrupt ends a read of Robolectric's USB
     * connection, and closing the port ends one on a device. The failed read is then not reported.
     */
    public void stop() {
        mRunning = false;
        mThread.interrupt();
    }

    /**
     * Reads one byte per request and hands each byte on as it comes. A USB read request completes
     * only when its buffer is full under Robolectric (its USB connection's pipes play the tuner),
     * so a larger buffer would hold back the end of every frame until more bytes came.
     */
    @Override
    public void run() {
        byte[] buffer = new byte[1];
        try {
            while (mRunning) {
                int len = mPort.read(buffer);
                Listener listener = mListener;
                if (len > 0 && listener != null) {
                    listener.onNewData(new byte[] {buffer[0]});
                }
            }
        } catch (Exception e) {
            Listener listener = mListener;
            if (mRunning && listener != null) {
                listener.onRunError(e);
            }
        }
    }
}
