/*
 * Drives the main screen's station popup, station strip, heart button, area list and version
 * dialog the way a user would. Tuner frames reach MainActivity through Screens.deliver, as
 * DabService mails them. The commands the app writes out are read from the simulated USB
 * connection with tuner.expect or tuner.sent. Each test starts a Host and connects a Tuner, which
 * also takes the app's first request for all info, so later reads see only what the test itself
 * set off. After each test the service is destroyed. Two countdown tests wait with Thread.sleep
 * rather than by advancing the looper clock.
 */
package com.dalnelix.dab;

import static com.dalnelix.dab.Screens.card;
import static com.dalnelix.dab.Screens.heart;
import static com.dalnelix.dab.Screens.selected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnelix.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

/** Jobs 9 to 13: the main screen's lists, heart and version dialog, with tuner frames fed as DabService mails them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    Host host;
    Tuner tuner;
    MainActivity a;

    @Before
    public void start() throws Exception {
        host = Host.start();
        // Connecting reads the requestAllInfo frame and records its packet number, so each later
        // expect also checks that the packet number goes up by one.
        tuner = Tuner.connect(host);
        a = host.activity;
    }

    @After
    public void stop() {
        // Destroys the service as the system would; Host.stop catches the Exit that the service's
        // System.exit call throws here.
        host.stop();
    }

    private void expectStation(byte[] command, int sid) throws IOException {
        byte[] frame = tuner.expect(command);
        // The station id sits big-endian in bytes 9 and 10 of the written command; for sid 2 these
        // are 00 02.
        assertEquals(sid, (frame[9] & 0xFF) << 8 | frame[10] & 0xFF);
    }

    @Test
    public void job9_stationPopupPlaysTappedStationAndSetsFavourite() throws Exception {
        // Three stations with sid = cid = 1, 2, 3, station 2 playing; that puts the playing
        // station at list position 1.
        Screens.tune(a, 3, 2);
        a.findViewById(R.id.list_button).performClick();
        Host.idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.station_list_layout).getVisibility());
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.station_list)).getAdapter().getItemCount());
        assertTrue(selected(card(a, R.id.station_list, 1)));
        assertFalse(selected(card(a, R.id.station_list, 0)));

        card(a, R.id.station_list, 0).performClick();
        // Tapping position 0 must send playSelect for sid 1.
        expectStation(Utils.playSelect, 1);
        Host.idle();

        // The heart on the playing station's popup card sends favorSet.
        card(a, R.id.station_list, 1).findViewById(R.id.station_favorite_button2).performClick();
        expectStation(Utils.favorSet, 2);
        Host.idle();
        assertEquals(R.drawable.heart_red, heart(card(a, R.id.station_list, 1)));
        // The popup list, the strip (station_list2) and the small heart button must all turn red,
        // because the station whose heart was tapped is the one playing.
        assertEquals(R.drawable.heart_red, heart(card(a, R.id.station_list2, 1)));
        assertEquals(R.drawable.small_heart_red, Screens.resId(((ImageButton) a.findViewById(R.id.favorite_button)).getDrawable()));

        card(a, R.id.station_list, 1).findViewById(R.id.station_favorite_button2).performClick();
        // A second tap on the same heart sends cancelFavorSet and turns the hearts white again.
        expectStation(Utils.cancelFavorSet, 2);
        Host.idle();
        assertEquals(R.drawable.heart_white, heart(card(a, R.id.station_list2, 1)));
        assertEquals(R.drawable.small_heart_white, Screens.resId(((ImageButton) a.findViewById(R.id.favorite_button)).getDrawable()));
    }

    /** Before any now-playing message the popup opens with no station selected and the heart sends nothing. */
    @Test
    public void beforeNowPlayingPopupSelectsNoneAndHeartSendsNothing() throws Exception {
        // As in a fresh process: the tests before this one share MainActivity's statics.
        Field current = MainActivity.class.getDeclaredField("currentStation");
        current.setAccessible(true);
        // The static field is set through reflection, with null as the target because it is
        // static.
        current.set(null, null);
        // A station list arrives, but no now-playing frame, so no station is current.
        Screens.deliver(a, Tuner.list(0xC0, Screens.DAB, new int[]{1, 1, 0}, new int[]{2, 2, 0}));
        a.findViewById(R.id.favorite_button).performClick();
        a.findViewById(R.id.list_button).performClick();
        Host.idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.station_list_layout).getVisibility());
        assertFalse(selected(card(a, R.id.station_list, 0)));
        // sent() takes every byte written since connect, so an empty result shows that neither the
        // heart tap nor the list button sent anything.
        assertEquals(0, tuner.sent().length);
    }

    /** The popup's countdown: 5 s after the last use, which starts it again. */
    @Test
    public void stationPopupHidesFiveSecondsAfterLastUse() throws Exception {
        Screens.tune(a, 3, 2);
        a.findViewById(R.id.list_button).performClick();
        Host.idle();
        // Two seconds after opening, a tap on a card must restart the popup's countdown.
        Thread.sleep(2000);
        Host.idle();
        card(a, R.id.station_list, 0).performClick();
        Thread.sleep(3500);
        Host.idle();
        // 5.5 s after opening but only 3.5 s after the tap the popup is still visible; it would
        // have gone if the countdown had run from opening.
        assertEquals(View.VISIBLE, a.findViewById(R.id.station_list_layout).getVisibility());
        Thread.sleep(3500);
        Host.idle();
        // About 7 s after the tap the countdown has run out.
        assertEquals(View.GONE, a.findViewById(R.id.station_list_layout).getVisibility());
    }

    @Test
    public void job10_stripPlaysTappedCardAndCentresCurrentOne() throws Exception {
        // Eight stations with sid 3 playing, so the current card is at strip position 2.
        Screens.tune(a, 8, 3);
        card(a, R.id.station_list2, 3).performClick();
        // Tapping strip position 3 plays sid 4.
        expectStation(Utils.playSelect, 4);
        Host.idle();

        RecyclerView strip = a.findViewById(R.id.station_list2);
        strip.scrollBy(120, 0);
        Host.idle();
        View current = card(a, R.id.station_list2, 2);
        // left + right − width is twice the distance of the card's centre from the strip's centre,
        // so > 100 means the current card is more than 50 px off-centre after the 120 px scroll.
        assertTrue(Math.abs(current.getLeft() + current.getRight() - strip.getWidth()) > 100);
        current.performClick();
        // Tapping the card that is already playing writes nothing to the tuner.
        assertEquals(0, tuner.sent().length);
        // A second of looper time lets the strip scroll, and afterwards the current card's centre
        // must be within 1 px of the strip's centre.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        current = card(a, R.id.station_list2, 2);
        assertEquals(strip.getWidth() / 2.0, (current.getLeft() + current.getRight()) / 2.0, 1.0);
    }

    @Test
    public void job11_heartButtonFlipsCurrentStationsFavourite() throws Exception {
        Screens.tune(a, 3, 2);
        ImageButton heart = a.findViewById(R.id.favorite_button);
        heart.performClick();
        expectStation(Utils.favorSet, 2);
        Host.idle();
        assertEquals(R.drawable.small_heart_red, Screens.resId(heart.getDrawable()));
        assertEquals(R.drawable.heart_red, heart(card(a, R.id.station_list2, 1)));
        // Index 1 of the shared station list is sid 2, the playing station.
        assertTrue(MainActivity.radioStationsDataS.get(1).is_favorite);

        heart.performClick();
        expectStation(Utils.cancelFavorSet, 2);
        Host.idle();
        assertEquals(R.drawable.small_heart_white, Screens.resId(heart.getDrawable()));
        assertEquals(R.drawable.heart_white, heart(card(a, R.id.station_list2, 1)));
    }

    private static boolean highlighted(MainActivity a, int position) {
        View item = card(a, R.id.area_list, position);
        // An item counts as highlighted when its background is a ColorDrawable in
        // colorPrimaryDark; any other kind of background would fail the cast.
        return ((ColorDrawable) item.getBackground()).getColor() == a.getColor(R.color.colorPrimaryDark);
    }

    @Test
    public void job12_areaListShowsAreasAndSendsAreaSelect() throws Exception {
        // A 0x28 frame with body byte 2 reports area 2, which the list must highlight.
        Screens.deliver(a, Tuner.frame(0x28, 2));
        // A long click on the list button opens the area list; a plain click opens the station
        // popup.
        a.findViewById(R.id.list_button).performLongClick();
        Host.idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.area_list_layout).getVisibility());
        String[] areas = a.getResources().getStringArray(R.array.area_list);
        assertEquals(areas.length, ((RecyclerView) a.findViewById(R.id.area_list)).getAdapter().getItemCount());
        // Each item view of the area list is itself the TextView.
        assertEquals(areas[4], ((TextView) card(a, R.id.area_list, 4)).getText().toString());
        assertTrue(highlighted(a, 2));

        card(a, R.id.area_list, 4).performClick();
        // The chosen area index goes out in byte 7 of the areaSelect frame.
        assertEquals(4, tuner.expect(Utils.areaSelect)[7]);
        Host.idle();
        a.findViewById(R.id.list_button).performLongClick();
        Host.idle();
        // On reopening, area 4 is highlighted without any 0x28 frame from the tuner, so the app
        // keeps the choice itself.
        assertTrue(highlighted(a, 4));
        assertFalse(highlighted(a, 2));
    }

    /** The area list's countdown: 6 s, longer than the station popup's. */
    @Test
    public void areaListHidesAfterSixSeconds() throws Exception {
        a.findViewById(R.id.list_button).performLongClick();
        Host.idle();
        Thread.sleep(5400);
        Host.idle();
        // Still visible at 5.4 s, past the station popup's 5 s.
        assertEquals(View.VISIBLE, a.findViewById(R.id.area_list_layout).getVisibility());
        Thread.sleep(2600);
        Host.idle();
        // Gone by 8 s.
        assertEquals(View.GONE, a.findViewById(R.id.area_list_layout).getVisibility());
    }

    @Test
    public void job13_fiveTapsShowVersionsAndSaveLogBoxSavesLog() throws Exception {
        // A 0x27 frame carries the MCU version as plain ASCII, which the dialog shows after its
        // prefix.
        Screens.deliver(a, Tuner.frame(0x27, "MCU V2.05 240101".getBytes()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View slideshow = a.findViewById(R.id.slideshow_image);
        for (int i = 0; i < 5; i++) {
            // All five taps land at the same looper time, well inside the one-second limit between
            // taps.
            slideshow.performClick();
        }
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("MCU Version: MCU V2.05 240101", ((TextView) dialog.findViewById(R.id.mcu_version)).getText().toString());
        assertEquals("APP Version: 1.00_240912", ((TextView) dialog.findViewById(R.id.app_version)).getText().toString());

        CheckBox saveLog = dialog.findViewById(R.id.chk_savelog);
        assertFalse(saveLog.isChecked());
        saveLog.performClick();
        // Ticking the box sets persist.dab.save_log to 1. The default of 0 passed here, and 1 in
        // the check below, means neither check can pass on the default.
        assertEquals(1, SystemProperties.getInt("persist.dab.save_log", 0));
        // With logging on, a tap after the dialog opens is logged as click 1, so the count has
        // started again.
        slideshow.performClick();
        saveLog.performClick();
        assertEquals(0, SystemProperties.getInt("persist.dab.save_log", 1));
        // This would be click 2, but logging is off by now, so the log must not contain it.
        slideshow.performClick();
        // The log file is dab_log.txt at the root of external storage.
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "dab_log.txt").toPath()));
        assertTrue(log.contains("MainActivity: press infoVersion nClickCount:1\n"));
        assertFalse(log.contains("nClickCount:2"));
    }

    /** The five taps must each come within a second of the one before. */
    @Test
    public void versionDialogNeedsEachTapWithinASecond() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View slideshow = a.findViewById(R.id.slideshow_image);
        for (int i = 0; i < 4; i++) {
            slideshow.performClick();
        }
        // A gap of 1100 ms is over the one-second limit, so the fifth tap starts a new run at 1
        // instead of opening the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        slideshow.performClick();
        Host.idle();
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        // Four more taps bring the new run to five, which opens the dialog.
        for (int i = 0; i < 4; i++) {
            slideshow.performClick();
        }
        Host.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
