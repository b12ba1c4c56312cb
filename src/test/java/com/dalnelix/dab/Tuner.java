package com.dalnelix.dab;

import static org.junit.Assert.assertEquals;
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

import com.dalnelix.util.Utils;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The tuner on USB, played by Robolectric's USB connection: a CDC interface pair with bulk IN and
 * OUT endpoints and an audio-class interface. Frames go in with writeIncomingData and the app's
 * frames come out of the outgoing data stream.
 */
final class Tuner {
    final UsbDevice device;
    UsbDeviceConnection connection;
    InputStream sent;
    int packet = -1;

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
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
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

    /** A tuner the app has connected to, past its first request for all info. */
    static Tuner connect(Host host) throws Exception {
        Tuner tuner = new Tuner(0x2E88, 0x4605).attach(host);
        tuner.expect(Utils.requestAllInfo);
        return tuner;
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
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            Host.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Reads the one frame the app wrote since the last look and checks its header, packet number,
     * length, command and checksum.
     */
    byte[] expect(byte[] command) throws IOException {
        byte[] out = sent();
        assertEquals(command.length, out.length);
        assertEquals((byte) 0xFA, out[0]);
        assertEquals(0x55, out[1]);
        if (packet >= 0) {
            assertEquals((byte) (packet + 1), out[2]);
        }
        packet = out[2] & 0xFF;
        assertEquals(out.length - 5, (out[3] & 0xFF) << 8 | out[4] & 0xFF);
        assertEquals(command[5], out[5]);
        int sum = 0;
        for (int i = 5; i < out.length; i++) {
            sum += out[i];
        }
        assertEquals(0, sum & 0xFF);
        return out;
    }

    /** A tuner frame: FA 55, packet number, length, command and body, then the checksum. */
    static byte[] frame(int command, byte[] body) {
        byte[] frame = new byte[body.length + 7];
        frame[0] = (byte) 0xFA;
        frame[1] = 0x55;
        frame[3] = (byte) ((body.length + 2) >> 8);
        frame[4] = (byte) (body.length + 2);
        frame[5] = (byte) command;
        System.arraycopy(body, 0, frame, 6, body.length);
        int sum = command;
        for (byte b : body) {
            sum += b & 0xFF;
        }
        frame[frame.length - 1] = (byte) -sum;
        return frame;
    }

    static byte[] frame(int command, int... body) {
        byte[] bytes = new byte[body.length];
        for (int i = 0; i < body.length; i++) {
            bytes[i] = (byte) body[i];
        }
        return frame(command, bytes);
    }

    /** A charset byte, a spare byte and the text in UTF-8, padded with spaces. */
    static byte[] text(String text, int size) {
        byte[] out = new byte[size + 2];
        Arrays.fill(out, (byte) ' ');
        out[0] = 0x60;
        out[1] = 0;
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, out, 2, bytes.length);
        return out;
    }

    static byte[] concat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] part : parts) {
            int at = out.length;
            out = Arrays.copyOf(out, at + part.length);
            System.arraycopy(part, 0, out, at, part.length);
        }
        return out;
    }

    /** A now-playing frame (0x22). */
    static byte[] playing(int mode, boolean favorite, int cid, int pty, int sid, String ensemble, String state, String service) {
        return frame(0x22, concat(new byte[]{(byte) ((favorite ? 0x80 : 0) | mode << 5 | cid >> 8), (byte) cid, (byte) pty,
                        (byte) (sid >> 8), (byte) sid, 0}, text(ensemble, 16), new byte[2], text(state, 16), new byte[2],
                text(service, 16)));
    }

    /**
     * A station-list frame (0x21) with 23-byte entries: sid, favourite/mode/cid, cid, pty, charset
     * and a 17-byte name. Each station is {sid, cid, favourite 0 or 1}, named "S" and its sid.
     */
    static byte[] list(int flags, int mode, int[]... stations) {
        byte[] body = {(byte) flags};
        for (int[] station : stations) {
            byte[] name = text("S" + station[0], 17);
            body = concat(body, new byte[]{(byte) (station[0] >> 8), (byte) station[0],
                    (byte) (station[2] << 7 | mode << 5 | station[1] >> 8), (byte) station[1], 1, name[0]},
                    Arrays.copyOfRange(name, 2, 19));
        }
        return frame(0x21, body);
    }

    /** A slideshow chunk (0x25): its index (0x80 first, 0x40 last) and data. */
    static byte[] slide(int index, byte[] data) {
        return frame(0x25, concat(new byte[]{(byte) index}, data));
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
