// Stand-in for the usb-serial-for-android CDC-ACM driver, which is not served here: a small CDC-ACM
// serial driver over Android's USB API with one port.
package com.dalnelix.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {

    private static final int USB_RT_ACM = 0x21; // class request to an interface, host to device
    private static final int SET_LINE_CODING = 0x20;

    private final UsbDevice mDevice;
    private final UsbSerialPort mPort = new CdcAcmSerialPort();

    public CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }

    private class CdcAcmSerialPort implements UsbSerialPort {

        private UsbDeviceConnection mConnection;
        private UsbInterface mControlInterface;
        private UsbInterface mDataInterface;
        private UsbEndpoint mReadEndpoint;
        private UsbEndpoint mWriteEndpoint;
        private UsbRequest mReadRequest;

        /**
         * Claims the communication interface (class 2) and the data interface (class 10), whose
         * bulk endpoints carry the data, and readies a request on the bulk IN endpoint.
         */
        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            // In this stub, open needs a separate class-2 control interface and class-10 data
            // interface and otherwise throws; the real driver also opens devices whose CDC-ACM
            // functions sit on a single interface.
            for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
                UsbInterface intf = mDevice.getInterface(i);
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    mControlInterface = intf;
                } else if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    mDataInterface = intf;
                }
            }
            if (mControlInterface == null || mDataInterface == null) {
                throw new IOException("No CDC-ACM interfaces");
            }
            if (!connection.claimInterface(mControlInterface, true)
                    || !connection.claimInterface(mDataInterface, true)) {
                throw new IOException("Could not claim interfaces");
            }
            for (int i = 0; i < mDataInterface.getEndpointCount(); i++) {
                UsbEndpoint ep = mDataInterface.getEndpoint(i);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        mReadEndpoint = ep;
                    } else {
                        mWriteEndpoint = ep;
                    }
                }
            }
            mReadRequest = new UsbRequest();
            mReadRequest.initialize(connection, mReadEndpoint);
            mConnection = connection;
        }

        /**
         * SET_LINE_CODING: baud rate (4 bytes, little-endian), stop bits, parity, data bits.
         */
        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // This stub writes stopBits and parity unchanged into bCharFormat and bParityType; the
            // real driver maps its STOPBITS_ constants (STOPBITS_1 is 1 there, 0 here) to the CDC
            // codes.
            byte[] lineCoding = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) stopBits, (byte) parity, (byte) dataBits};
            if (mConnection.controlTransfer(USB_RT_ACM, SET_LINE_CODING, 0, mControlInterface.getId(),
                    lineCoding, lineCoding.length, 5000) < 0) {
                throw new IOException("SET_LINE_CODING failed");
            }
        }

        @Override
        public void write(byte[] src, int timeoutMillis) throws IOException {
            if (mConnection.bulkTransfer(mWriteEndpoint, src, src.length, timeoutMillis) < 0) {
                throw new IOException("Write failed");
            }
        }

        @Override
        public int read(byte[] dest) throws IOException {
            ByteBuffer buffer = ByteBuffer.wrap(dest);
            if (!mReadRequest.queue(buffer) || mConnection.requestWait() == null) {
                throw new IOException("Read failed");
            }
            return buffer.position();
        }

        @Override
        public void close() throws IOException {
            mReadRequest.close();
            mConnection.releaseInterface(mControlInterface);
            mConnection.releaseInterface(mDataInterface);
            mConnection.close();
        }
    }
}
