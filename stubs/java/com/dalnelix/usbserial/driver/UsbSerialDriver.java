// Stand-in for the usb-serial-for-android driver interface, which is not served here: a USB device
// and the serial ports it offers.
package com.dalnelix.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
