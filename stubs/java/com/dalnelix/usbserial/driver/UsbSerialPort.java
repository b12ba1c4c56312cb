// Stand-in for the usb-serial-for-android port interface, which is not served here: one serial
// port of a USB device, opened on a UsbDeviceConnection.
package com.dalnelix.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {

    /**
     * 1 stop bit, as coded in SET_LINE_CODING (bCharFormat).
     */
    int STOPBITS_1 = 0;

    /**
     * No parity, as coded in SET_LINE_CODING (bParityType).
     */
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void write(byte[] src, int timeoutMillis) throws IOException;

    /**
     * Blocks until a read of up to dest.length bytes completes; returns the number of bytes read.
     */
    int read(byte[] dest) throws IOException;

    void close() throws IOException;
}
