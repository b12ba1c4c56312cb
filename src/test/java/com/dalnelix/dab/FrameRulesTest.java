/*
 * Feeds raw tuner bytes into the service the way its reader thread does, then checks what the main
 * screen shows: state text, station name, slideshow image and message text. Frames are built with
 * Tuner's helpers, and some are cut, joined or corrupted to test how frames are rebuilt and how
 * the checksum is checked. Host.start gives each test a fresh activity and service. Every receive
 * runs the main looper before the views are read. Two further checks call Utils.getTextValue
 * directly and plug in a USB device with the wrong ids.
 */
package com.dalnelix.dab;

import static com.dalnelix.dab.Tuner.field;
import static com.dalnelix.dab.Tuner.frame;
import static com.dalnelix.dab.Tuner.concat;
import static com.dalnelix.dab.Tuner.playing;
import static com.dalnelix.dab.Tuner.slide;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnelix.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** The rules the tuner jobs rest on: frame rebuilding, checksum, text decoding, slideshow overrun. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {
    Host host;

    @Before
    public void start() {
        // A new Host per test, so no view or service state carries over from the test before.
        host = Host.start();
    }

    String text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    /** Serial bytes as the reader thread hands them to the service. */
    void receive(byte[] bytes) {
        host.service.onNewData(bytes);
        // Runs whatever the service queued on the main looper, so the views are updated before a
        // test reads them.
        Host.idle();
    }

    static byte[] state(String state) {
        // Builds a 0x26 frame whose body is a zero byte, then charset 0x60, a spare byte and the
        // text padded with spaces to 16 bytes: 19 body bytes and a 26-byte frame in all. The
        // asserts expect the padding gone.
        return frame(0x26, concat(new byte[1], Tuner.text(state, 16)));
    }

    @Test
    public void framesAreRebuiltAcrossNoiseSplitsAndMerges() {
        byte[] first = state("First");
        byte[] second = state("Second");
        // Three noise bytes come first; the 0xFA among them looks like the start of a header but
        // is not followed by 0x55.
        byte[] stream = concat(new byte[]{0x00, (byte) 0xFA, 0x13}, concat(first, second));
        // With 26-byte frames this first chunk is 32 bytes: the noise, all of the first frame and
        // the first three bytes of the second, so one frame has to be rebuilt across two calls.
        receive(Arrays.copyOfRange(stream, 0, 3 + first.length + 3));
        assertEquals("First", text(R.id.radio_state_txt));
        receive(Arrays.copyOfRange(stream, 3 + first.length + 3, stream.length));
        assertEquals("Second", text(R.id.radio_state_txt));
    }

    @Test
    public void badChecksumDropsStateNowPlayingAndSlideshow() throws Exception {
        receive(state("Good"));
        byte[] bad = state("Bad");
        // The frame's bytes from the command to the checksum sum to zero mod 256, so adding one to
        // the checksum breaks only that rule.
        bad[bad.length - 1]++;
        receive(bad);
        byte[] badPlaying = playing(2, false, 0x101, 0, 0x1111, "", "", "Bad");
        badPlaying[badPlaying.length - 1]++;
        receive(badPlaying);
        assertEquals("Good", text(R.id.radio_state_txt));
        assertFalse(text(R.id.service_name_text).contains("Bad"));

        byte[] png = png();
        // The PNG is split after its first 10 bytes into a first chunk (0x80) and a last chunk
        // (0x40). Only the last chunk is corrupted, so the image must not be built from a valid
        // first chunk alone.
        byte[] last = slide(0x40, Arrays.copyOfRange(png, 10, png.length));
        last[last.length - 1]++;
        receive(slide(0x80, Arrays.copyOfRange(png, 0, 10)));
        receive(last);
        assertFalse(shown());
    }

    @Test
    public void overrunningSlideshowChunkDropsTheImage() throws Exception {
        byte[] png = png();
        // A first chunk of 60000 bytes (the PNG padded with zeros) plus a 6000-byte last chunk
        // gives 66000 bytes, and the test expects no image from that.
        receive(slide(0x80, Arrays.copyOf(png, 60000)));
        receive(slide(0x40, new byte[6000]));
        assertFalse(shown());
        // A normal two-chunk image afterwards must still show, so the overrun must not leave
        // slideshow rebuilding stuck.
        receive(slide(0x80, Arrays.copyOfRange(png, 0, 10)));
        receive(slide(0x40, Arrays.copyOfRange(png, 10, png.length)));
        assertTrue(shown());
    }

    boolean shown() {
        ImageView slideshow = host.activity.findViewById(R.id.slideshow_image);
        // Width 5 tells the test PNG apart from any other drawable the view might hold.
        return slideshow.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) slideshow.getDrawable()).getBitmap().getWidth() == 5;
    }

    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 5 by 2 blank bitmap, small enough to send as a two-chunk slideshow image.
        Bitmap.createBitmap(5, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void textDecodesByCharsetNibble() {
        // The high nibble of the first argument picks the charset; with 0 each byte is one
        // character, and here 0x80 and 0x8D become á and ß.
        assertEquals("A\u00E1\u00DF", Utils.getTextValue((byte) 0x00, new byte[]{'A', (byte) 0x80, (byte) 0x8D}));
        // Nibble 6 reads UTF-8, so C3 A9 gives é.
        assertEquals("A\u00E9", Utils.getTextValue((byte) 0x60, new byte[]{'A', (byte) 0xC3, (byte) 0xA9}));
        // Nibble F reads two bytes per character with the high byte first: 00 41 gives A and 00 E9
        // gives é.
        assertEquals("A\u00E9", Utils.getTextValue((byte) 0xF0, new byte[]{0, 'A', 0, (byte) 0xE9}));
        // The 0x23 body is the charset byte followed straight by the text, with no spare byte. The
        // trailing space is expected to be trimmed from the message view.
        receive(frame(0x23, 0x60, 'G', 'r', 0xC3, 0xBC, 0xC3, 0x9F, 'e', ' '));
        assertEquals("Gr\u00FC\u00DFe", text(R.id.msg_text));
    }

    @Test
    public void deviceOtherThanTheTunerIsIgnored() throws Exception {
        // These ids differ from the 0x2E88/0x4605 that Tuner.connect uses, so the service must not
        // open a port or mark itself connected.
        new Tuner(0x1234, 0x5678).attach(host);
        assertNull(field(host.service, "usbSerialPort"));
        assertFalse((boolean) field(host.service, "connected"));
    }
}
