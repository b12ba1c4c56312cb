/*
 * Runs the app end to end under Robolectric, with a Tuner helper acting as the device on the far
 * side of the USB link. Before each test, connect starts a Host that holds MainActivity and
 * DabService, then attaches the tuner to it. A test either pushes frames with tuner.send and waits
 * with await for a view or field to change, or works a control and checks the bytes sent with
 * tuner.expect or tuner.sent. Private fields are read by name through field(), so renaming such a
 * field in the app breaks these tests. The tests also read static state (the MainActivity station
 * lists and DabService.mainActivityStatus) that outlives any one Host.
 */
package com.dalnelix.dab;

import static com.dalnelix.dab.Tuner.await;
import static com.dalnelix.dab.Tuner.concat;
import static com.dalnelix.dab.Tuner.field;
import static com.dalnelix.dab.Tuner.frame;
import static com.dalnelix.dab.Tuner.list;
import static com.dalnelix.dab.Tuner.playing;
import static com.dalnelix.dab.Tuner.slide;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.id.jms.usbaudio.USBAudio;

import com.dalnelix.dab.radio.RadioStation;
import com.dalnelix.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Jobs 2 to 8 and 14 to 17: the tuner link, end to end over USB. */
@RunWith(RobolectricTestRunner.class)
public class TunerLinkTest {
    Host host;
    Tuner tuner;

    /**
     * Tuner.connect is given the started host, so the host has to be up before the tuner attaches.
     */
    @Before
    public void connect() throws Exception {
        host = Host.start();
        tuner = Tuner.connect(host);
    }

    @After
    public void disconnect() {
        host.stop();
    }

    /**
     * Reads a TextView by id; casting a view of another type fails with ClassCastException.
     */
    String text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    /**
     * In these tests mUsbAudio is the USBAudio stub, which only keeps initialised, capturing and
     * paused flags, so audio checks test the service's calls and not any sound.
     */
    USBAudio audio() throws Exception {
        return (USBAudio) field(host.service, "mUsbAudio");
    }

    @Test
    public void job2_tunerConnectsAsksForAllInfoAndCapturesAudio() throws Exception {
        // After connecting, the service has initialised audio, started capture and set its private
        // connected flag.
        assertTrue(audio().isInitUSBAudio());
        assertTrue(audio().isCapturing());
        assertTrue((boolean) field(host.service, "connected"));
    }

    @Test
    public void job3_framesSplitAndMergedReachMainActivity() throws Exception {
        byte[] state = frame(0x26, concat(new byte[1], Tuner.text("Stereo", 16)));
        byte[] signal = frame(0x24, 0, 4);
        // The first send carries only the first 9 bytes of the state frame, so the receiver must
        // hold a partial frame until the rest arrives.
        tuner.send(Arrays.copyOfRange(state, 0, 9));
        // The second send carries the tail of the state frame and a whole signal frame in one
        // piece, so the receiver must also split two frames out of one read.
        tuner.send(concat(Arrays.copyOfRange(state, 9, state.length), signal));
        await(() -> text(R.id.radio_state_txt).equals("Stereo"));
        ImageView antenna = host.activity.findViewById(R.id.antenna_button);
        // The signal frame's second value, 4, is expected to pick the antenna_level4 drawable.
        await(() -> shadowOf(antenna.getDrawable()).getCreatedFromResId() == R.drawable.antenna_level4);
    }

    @Test
    public void job4_stationListFillsTheBandListAndTheStrip() throws Exception {
        tuner.send(list(0x80, 0, new int[]{1, 1, 0}, new int[]{2, 2, 1}));
        tuner.send(list(0x40, 0, new int[]{1, 1, 0}, new int[]{2, 2, 1}, new int[]{3, 3, 0}));
        // The await waits for the three stations of the 0x40 frame; each station's third value is
        // 1 for station 2, which the next line reads back as is_favorite.
        await(() -> MainActivity.radioStationsDataAM.size() == 3);
        assertTrue(MainActivity.radioStationsDataAM.get(1).is_favorite);
        // The card name is padded, so it is trimmed before comparing with "S3".
        assertEquals("S3", MainActivity.radioStationsDataAM.get(2).getCardName().trim());
        RecyclerView strip = host.activity.findViewById(R.id.station_list2);
        assertEquals(3, strip.getAdapter().getItemCount());
    }

    @Test
    public void job5_nowPlayingFillsTheScreenAndBandChangeClearsTheList() throws Exception {
        // An AM station is first put on air so that the later DAB frame is a change of band.
        tuner.send(playing(0, false, 0x100, 0, 0x1230, "", "", "AM one"));
        tuner.send(list(0xC0, 0, new int[]{1, 1, 0}, new int[]{2, 2, 0}));
        await(() -> MainActivity.radioStationsDataS.size() == 2);
        // Band 2 with favourite set, CID 0x3A4, programme type 10, SID 0xC0DE, then ensemble,
        // state and service texts.
        tuner.send(playing(2, true, 0x3A4, 10, 0xC0DE, "Ensemble", "DAB+", "Service"));
        await(() -> text(R.id.service_name_text).trim().equals("Service"));
        assertEquals("DAB", text(R.id.radio_mode_text));
        // Programme type 10 is expected to show as "Pop Music".
        assertEquals("Pop Music", text(R.id.station_dab_pty));
        assertEquals("Ensemble", text(R.id.channel_name).trim());
        assertEquals("DAB+", text(R.id.radio_state_txt));
        ImageView heart = host.activity.findViewById(R.id.favorite_button);
        assertEquals(R.drawable.small_heart_red, shadowOf(heart.getDrawable()).getCreatedFromResId());
        ImageView background = host.activity.findViewById(R.id.iv_main_bg);
        assertTrue(background.getDrawable() instanceof BitmapDrawable);
        // The two stations loaded before the band change must be gone once the DAB station plays.
        assertTrue(MainActivity.radioStationsDataS.isEmpty());
    }

    @Test
    public void job6_textStateSignalScanVersionAreaAndChart() throws Exception {
        tuner.send(frame(0x23, 0x00, 'H', 'e', 0x7B, 'l', 'o', ' '));
        await(() -> text(R.id.msg_text).equals("He\u00ABlo"));
        String ucs2 = "\u0420\u0430\u0434\u0438\u043E \u03A9mega";
        // A first byte of 0xF0 marks two-byte big-endian text with no byte-order mark; the
        // Cyrillic and Greek letters lie outside any single-byte range.
        tuner.send(frame(0x23, concat(new byte[]{(byte) 0xF0}, ucs2.getBytes(StandardCharsets.UTF_16BE))));
        await(() -> text(R.id.msg_text).equals(ucs2));
        View progress = host.activity.findViewById(R.id.seek_bar);
        // With first value 1 the 0x24 frame is scan progress: 42 shows the seek bar and 100 hides
        // it.
        tuner.send(frame(0x24, 1, 42));
        await(() -> progress.getVisibility() == View.VISIBLE);
        tuner.send(frame(0x24, 1, 100));
        await(() -> progress.getVisibility() == View.GONE);
        // The version text keeps its trailing spaces, unlike message text, so all 16 characters
        // are compared.
        tuner.send(frame(0x27, "2.05_241001     ".getBytes()));
        await(() -> {
            // A lambda for await cannot throw a checked exception, so a reflection failure counts
            // as not yet and the wait goes on.
            try {
                return field(host.activity, "mcuText").equals("2.05_241001     ");
            } catch (Exception e) {
                return false;
            }
        });
        tuner.send(frame(0x28, 3));
        await(() -> {
            try {
                return (int) field(host.activity, "nFMArea") == 3;
            } catch (Exception e) {
                return false;
            }
        });
        // An 0x29 frame with values 1 and 2 is expected to make the small heart visible.
        tuner.send(frame(0x29, 1, 2));
        await(() -> host.activity.findViewById(R.id.iv_small_heart).getVisibility() == View.VISIBLE);
    }

    @Test
    public void job7_slideshowChunksMakeOneImage() throws Exception {
        Bitmap picture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();
        // The PNG is cut into two halves, sent first under 0x80 and then under 0x40; the image
        // view is checked for a bitmap 4 pixels wide, which ties it to this picture.
        int half = bytes.length / 2;
        tuner.send(slide(0x80, Arrays.copyOfRange(bytes, 0, half)));
        tuner.send(slide(0x40, Arrays.copyOfRange(bytes, half, bytes.length)));
        ImageView slideshow = host.activity.findViewById(R.id.slideshow_image);
        await(() -> slideshow.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) slideshow.getDrawable()).getBitmap().getWidth() == 4);
    }

    @Test
    public void job8_controlsSendTheirCommands() throws Exception {
        MainActivity activity = host.activity;
        // The test fixes next to TUNEDOWN and previous to TUNEUP, with long clicks sending the
        // seeks in the same pairing.
        activity.findViewById(R.id.skip_next_button).performClick();
        tuner.expect(Utils.TUNEDOWN);
        activity.findViewById(R.id.skip_previous_button).performClick();
        tuner.expect(Utils.TUNEUP);
        activity.findViewById(R.id.skip_next_button).performLongClick();
        tuner.expect(Utils.SEEKDOWN);
        activity.findViewById(R.id.skip_previous_button).performLongClick();
        tuner.expect(Utils.SEEKUP);
        activity.findViewById(R.id.band_button).performClick();
        tuner.expect(Utils.BAND);
        // A click on the antenna sends the same BAND command as the band button, while a long
        // click sends KEYTA.
        activity.findViewById(R.id.antenna_button).performClick();
        tuner.expect(Utils.BAND);
        activity.findViewById(R.id.antenna_button).performLongClick();
        tuner.expect(Utils.KEYTA);
        activity.findViewById(R.id.favorite_button).performLongClick();
        tuner.expect(Utils.KEYBG);
        activity.findViewById(R.id.scan_button).performClick();
        tuner.expect(Utils.AS);
        activity.findViewById(R.id.scan_button).performLongClick();
        tuner.expect(Utils.AS_LONG);

        // Play and pause toggles the audio: the first click pauses, the second plays; Host.idle
        // runs the posted work before each check.
        activity.findViewById(R.id.play_and_pause_button).performClick();
        Host.idle();
        assertFalse(audio().isPlaying());
        activity.findViewById(R.id.play_and_pause_button).performClick();
        Host.idle();
        assertTrue(audio().isPlaying());

        activity.findViewById(R.id.home_button).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // Back stops capture, then the task is either moved to the back or the activity is the
        // task root.
        activity.onBackPressed();
        Host.idle();
        assertFalse(audio().isCapturing());
        assertTrue(shadowOf(activity).isTaskMovedToBack() || activity.isTaskRoot());
    }

    @Test
    public void stationCommandsCarryModeCidAndSid() throws Exception {
        RadioStation dab = new RadioStation("DAB one", 0, 0, "", 0xC0DE, 0x3A4, (byte) 0x03, false);
        dab.mode_flags_bit = 2;
        host.activity.handleChannelClicked(dab);
        Host.idle();
        // Bytes 7 to 10 of playSelect are a mode-and-CID byte, the low CID byte and the SID high
        // byte first: band 2 gives 0x40, and CID 0x3A4 adds its high byte 0x03, giving 0x43, then
        // 0xA4, 0xC0, 0xDE.
        assertArrayEquals(new byte[]{0x43, (byte) 0xA4, (byte) 0xC0, (byte) 0xDE},
                Arrays.copyOfRange(tuner.expect(Utils.playSelect), 7, 11));

        // An FM station with CID 0x105 and SID 0x1234 that is not a favourite.
        tuner.send(playing(1, false, 0x105, 0, 0x1234, "", "", "FM one"));
        await(() -> text(R.id.service_name_text).trim().equals("FM one"));
        host.activity.findViewById(R.id.favorite_button).performClick();
        // The same layout for favorSet: band 1 gives 0x20, plus 0x01 from CID 0x105, giving 0x21,
        // then 0x05, 0x12, 0x34.
        assertArrayEquals(new byte[]{0x21, 0x05, 0x12, 0x34},
                Arrays.copyOfRange(tuner.expect(Utils.favorSet), 7, 11));
        // The second click on the same station sends cancelFavorSet.
        host.activity.findViewById(R.id.favorite_button).performClick();
        tuner.expect(Utils.cancelFavorSet);
    }

    @Test
    public void job14_mediaKeysOnReleaseSendKeyUpAndDown() throws Exception {
        // The callback that the media session hands the system's media button intents to.
        MediaSession.Callback callback = (MediaSession.Callback) field(field(field(host.service, "mMediaSession"), "mCallback"), "mCallback");
        // Each of previous and next is pressed and released, and every event must be reported as
        // handled.
        for (int keyCode : new int[]{KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_NEXT}) {
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                assertTrue(callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode))));
            }
        }
        byte[] out = tuner.sent();
        // 16 bytes means two 8-byte commands, so only one of each down/up pair sends anything:
        // previous sends KEYUP, seen at byte 5, and next sends KEYDOWN, seen at byte 13 (8 + 5).
        assertEquals(16, out.length);
        assertEquals(Utils.KEYUP[5], out[5]);
        assertEquals(Utils.KEYDOWN[5], out[13]);
    }

    @Test
    public void job15_audioFocusLossPausesAndExitsCapture() throws Exception {
        AudioManager audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        ShadowAudioManager.AudioFocusRequest request = shadowOf(audioManager).getLastAudioFocusRequest();
        // A transient loss stops capture and a gain restarts it; a full loss stops capture and
        // also drops the media session.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(audio().isCapturing());
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(audio().isCapturing());
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(audio().isCapturing());
        assertNull(field(host.service, "mMediaSession"));

        // Back on screen the focus comes late: the silent player, held to a device's states,
        // claims the media keys again, and capture waits for the gain.
        MediaPlayer player = (MediaPlayer) field(host.service, "mediaPlayer");
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        host.activityController.pause().resume();
        Host.idle();
        assertTrue(player.isPlaying());
        assertFalse(audio().isCapturing());
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(audio().isCapturing());
    }

    @Test
    public void job16_pauseResumeAndDestroyAreToldToTheService() throws Exception {
        // Host.idle lets the pause reach the service before its status is read.
        host.activityController.pause();
        Host.idle();
        assertEquals(MailFlag.FLAG_ACTIVITY_PAUSE, DabService.mainActivityStatus);
        host.activityController.resume();
        // Resuming asks the tuner for all its information again before the status turns to resume.
        tuner.expect(Utils.requestAllInfo);
        assertEquals(MailFlag.FLAG_ACTIVITY_RESUME, DabService.mainActivityStatus);
        host.activityController.pause().stop().destroy();
        Host.idle();
        assertEquals(MailFlag.FLAG_ACTIVITY_FINISH, DabService.mainActivityStatus);
    }

    @Test
    public void job17_tunerDetachClosesActivityAndEndsService() throws Exception {
        // The detach broadcast names the tuner's own device.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, tuner.device));
        // Ending the app may surface as Host.Exit, which must carry status 0; the test goes on
        // after catching it.
        try {
            Host.idle();
        } catch (Host.Exit exit) {
            assertEquals(0, exit.status);
        }
        // A second idle runs the work left after the exit so the finishing and release checks see
        // it.
        Host.idle();
        assertTrue(host.activity.isFinishing() && released());
    }

    @Test
    public void job17_readErrorClosesActivityAndEndsService() throws Exception {
        // The tuner's side of the line goes dead: the last thread that wrote to it has ended.
        Thread line = new Thread(() -> tuner.send(new byte[]{0x00}));
        line.start();
        line.join();
        await(() -> host.activity.isFinishing() && released());
    }

    /**
     * Reflection failures are turned into AssertionError, so inside await they fail the test
     * instead of reading as false.
     */
    boolean released() {
        try {
            return field(host.service, "usbSerialPort") == null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
