package com.dalnelix.dab;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The tuner on USB, played by Robolectric's USB connection: a CDC interface pair with bulk IN and
 * OUT endpoints and an audio-class interface. Frames go in with writeIncomingData and the app's
 * frames come out of the outgoing data stream.
 */
final class Tuner {
    static final UsbManager USB = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);

    final UsbDevice device;
    UsbDeviceConnection connection;
    InputStream sent;

    Tuner(int vendorId, int productId) {
        UsbInterface audio = new UsbInterface(0, 0, "audio", 1, 1, 0);
        audio.setEndpoints(new Parcelable[0]);
        UsbInterface comm = new UsbInterface(1, 0, "comm", 2, 2, 1);
        comm.setEndpoints(new Parcelable[]{new UsbEndpoint(0x83, 3, 8, 10)});
        UsbInterface data = new UsbInterface(2, 0, "data", 10, 0, 0);
        data.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{audio, comm, data});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0xef, 2, 1, "maker", "tuner", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, true, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /** Plugs the tuner in, with permission, and lets the service connect to it. */
    Tuner attach(Host host) throws Exception {
        shadowOf(USB).addOrUpdateUsbDevice(device, true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        Host.idle();
        Object port = field(host.service, "usbSerialPort");
        if (port != null) {
            connection = (UsbDeviceConnection) field(port, "mConnection");
            sent = shadowOf(connection).getOutgoingDataStream();
        }
        return this;
    }

    void send(byte[] frame) {
        shadowOf(connection).writeIncomingData(frame);
    }

    /** Everything the app has written to the tuner so far. */
    byte[] sent() throws IOException {
        Host.idle();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (sent.available() > 0) {
            out.write(sent.read());
        }
        return out.toByteArray();
    }

    /** Idles the main looper until the condition holds: the reader thread hands bytes on late. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            Host.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A tuner frame: FA 55, packet number, length, command and body, then the checksum. */
    static byte[] frame(int command, int... body) {
        byte[] frame = new byte[body.length + 7];
        frame[0] = (byte) 0xFA;
        frame[1] = 0x55;
        frame[3] = (byte) ((body.length + 2) >> 8);
        frame[4] = (byte) (body.length + 2);
        frame[5] = (byte) command;
        int sum = command;
        for (int i = 0; i < body.length; i++) {
            frame[6 + i] = (byte) body[i];
            sum += body[i] & 0xFF;
        }
        frame[frame.length - 1] = (byte) -sum;
        return frame;
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
