/*
 * Drives PlayFragment, ListFragment and MyListAdapter inside a real MainActivity under
 * Robolectric, and checks what they show and the static fields they leave behind. Each test starts
 * a Host, connects a Tuner and adds fragments to android.R.id.content with commitNow. It reads
 * results such as PlayFragment.playingItem and ListFragment.currentpostionP and currentpostionC.
 * Ensembles go into the static MainActivity.datas, which stop clears so that one test's ensembles
 * never reach the next.
 */
package com.dalnelix.dab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnelix.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Jobs 18 to 20: PlayFragment and ListFragment added to MainActivity as a host would, and MyListAdapter. */
@RunWith(RobolectricTestRunner.class)
public class FragmentsTest {

    Host host;
    Tuner tuner;
    MainActivity a;

    @Before
    public void start() throws Exception {
        host = Host.start();
        tuner = Tuner.connect(host);
        a = host.activity;
    }

    @After
    public void stop() {
        MainActivity.datas.clear();
        host.stop();
    }

    private static <T extends Fragment> T add(MainActivity activity, T fragment) {
        // commitNow builds the fragment's view before it returns, so getView is ready for the
        // assertions that follow.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        Host.idle();
        return fragment;
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static DabPlayInfo info(String service) {
        // Labels use charset 0x60, which Utils.getTextValue reads as UTF-8 because the high nibble
        // is 6; the first byte, 5, is the frequency index checked below.
        return new DabPlayInfo((byte) 5, (byte) 0, new byte[]{0, 1}, (byte) 0x60, new byte[2], utf8("Ensemble"),
                new byte[]{3, 4, 5, 6}, (byte) 0x60, new byte[2], utf8(service), (byte) 0, (byte) 0, (byte) 0);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static View slot(PlayFragment play, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so only
        // slots on screen can be used.
        return ((RecyclerView) play.getView().findViewById(R.id.recyler_view)).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void job18_presetsShowSavedNameAndTapPlaysSlot() throws Exception {
        PlayFragment first = add(a, new PlayFragment());
        // Per the assertions below, this save shows up in a later PlayFragment as slot 2, numbered
        // 3.
        first.savePeset(first.serialize(info("Radio Four")), "2", 0, 0);
        DabListInfo group = ensemble(0, "Ensemble");
        // The ensemble's service carries the same label as the preset; after the tap,
        // currentpostionC is expected to be 0, this service's index.
        group.setServiceInfo(new DabServiceInfo((byte) 0, new byte[]{3, 4, 5, 6}, (byte) 0x60, new byte[2], utf8("Radio Four"),
                (byte) 0, (byte) 0, (byte) 0));
        MainActivity.datas.add(group);
        // The second fragment is new, so it can only show the preset through what savePeset
        // stored.
        a.getFragmentManager().beginTransaction().remove(first).commitNow();

        PlayFragment play = add(a, new PlayFragment());
        assertEquals("3", text(slot(play, 2), R.id.tv_item_no));
        assertEquals("Radio Four", text(slot(play, 2), R.id.tv_item_name));
        slot(play, 2).performClick();
        // The tap is expected to send the cancelAS frame to the tuner.
        tuner.expect(Utils.cancelAS);
        Host.idle();
        assertEquals(2, PlayFragment.playingItem);
        assertTrue(slot(play, 2).isSelected());
        assertEquals(0, ListFragment.currentpostionC);

        play.settext(info("Radio Four"), false);
        play.setDABText((byte) 0x60, utf8("News at six"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        play.setBitmap(png.toByteArray(), true);
        Host.idle();
        View view = play.getView();
        assertEquals("Radio Four", text(view, R.id.tv_service));
        assertEquals("Ensemble", text(view, R.id.tv_ensemble));
        // Frequency index 5 is "6B 183.648MHz", so the field must read "Freq:  6B 183.648MHz
        // Digital".
        assertEquals("Freq:  " + Utils.getFrequencyName((byte) 5) + " Digital", text(view, R.id.tv_station));
        assertEquals("News at six", text(view, R.id.dab_text));
        // A width of 40 shows that the PNG bytes were decoded and set on dab_image.
        assertEquals(40, ((BitmapDrawable) ((ImageView) view.findViewById(R.id.dab_image)).getDrawable()).getBitmap().getWidth());
    }

    /** The scan steps through the filled slots only, and ends after the last. */
    @Test
    public void searchListStepsThroughFilledSlots() {
        PlayFragment play = add(a, new PlayFragment());
        play.presetList[1] = info("A");
        play.presetList[7] = info("B");
        // With startItem at -1, the scan starts before slot 0: it stops at 1, then at 7, and the
        // third call returns false with playingItem left at 7.
        PlayFragment.startItem = -1;
        assertTrue(play.searchList());
        assertEquals(1, PlayFragment.playingItem);
        assertTrue(play.searchList());
        assertEquals(7, PlayFragment.playingItem);
        assertFalse(play.searchList());
        assertEquals(7, PlayFragment.playingItem);
    }

    /** A tap picks the slot by its shown number (1 is slot 0); a number out of range only stops the scan. */
    @Test
    public void presetTapUsesShownNumberAndIgnoresOneOutOfRange() throws Exception {
        PlayFragment play = add(a, new PlayFragment());
        slot(play, 0).performClick();
        tuner.expect(Utils.cancelAS);
        assertEquals(0, PlayFragment.playingItem);

        // PRESETNUM + 1 is one past the last shown number; the tap still sends cancelAS, but
        // playingItem stays 0 and slot 0 stays selected.
        View row = slot(play, 1);
        ((TextView) row.findViewById(R.id.tv_item_no)).setText(String.valueOf(PlayFragment.PRESETNUM + 1));
        row.performClick();
        tuner.expect(Utils.cancelAS);
        Host.idle();
        assertEquals(0, PlayFragment.playingItem);
        assertTrue(slot(play, 0).isSelected());
    }

    private static DabListInfo ensemble(int index, String name, String... services) {
        // services.length goes in as the service count byte, and the ensemble index is also the
        // first byte of each service.
        DabListInfo group = new DabListInfo((byte) 1, (byte) index, (byte) index, (byte) 0, new byte[]{(byte) index, 1},
                (byte) 0x60, new byte[2], utf8(name), (byte) services.length);
        for (String service : services) {
            group.setServiceInfo(new DabServiceInfo((byte) index, utf8(service), (byte) 0x60, new byte[2], utf8(service),
                    (byte) 0, (byte) 0, (byte) 0));
        }
        return group;
    }

    private static ExpandableListView ensembleList(MainActivity a) {
        MainActivity.datas.add(ensemble(0, "Ensemble A", "A1", "A2"));
        MainActivity.datas.add(ensemble(1, "Ensemble B", "B1"));
        return (ExpandableListView) add(a, new ListFragment()).getView();
    }

    private static void tap(ExpandableListView list, int row) {
        // Rows are flat list positions: with group 0 open, row 0 is Ensemble A, 1 is A1, 2 is A2
        // and 3 is Ensemble B, so tapping row 2 picks child 1 of group 0.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        Host.idle();
    }

    @Test
    public void job19_ensembleListShowsGroupsAndRecordsChildTap() {
        ExpandableListView list = ensembleList(a);
        assertEquals(2, list.getChildCount());
        assertEquals("Ensemble B", text(list.getChildAt(1), R.id.group_ensemble));
        assertEquals("2", text(list.getChildAt(1), R.id.group_number));

        tap(list, 0);
        assertEquals("A2", text(list.getChildAt(2), R.id.child_service));
        // A child tap is expected to flip showPlayFragment, whatever its value was before.
        boolean shown = MainActivity.showPlayFragment;
        tap(list, 2);
        assertEquals(0, ListFragment.currentpostionP);
        assertEquals(1, ListFragment.currentpostionC);
        assertNotEquals(shown, MainActivity.showPlayFragment);

        a.getFragmentManager().beginTransaction().remove(a.getFragmentManager().findFragmentById(android.R.id.content)).commitNow();
        // Once group 0 is reopened, a fresh ListFragment must still mark A2, the child tapped
        // before, as selected.
        list = (ExpandableListView) add(a, new ListFragment()).getView();
        tap(list, 0);
        assertTrue(list.getChildAt(2).findViewById(R.id.ll_child).isSelected());
    }

    /** Opening a group closes the open one; a tap on the open group closes it. */
    @Test
    public void ensembleListKeepsOneGroupOpen() {
        ExpandableListView list = ensembleList(a);
        tap(list, 0);
        // After tap(list, 0) opens group A, group B sits at row 3, and opening it must close A.
        tap(list, 3);
        assertFalse(list.isGroupExpanded(0));
        assertTrue(list.isGroupExpanded(1));
        // With A closed, group B is back at row 1.
        tap(list, 1);
        assertFalse(list.isGroupExpanded(1));
    }

    @Test
    public void job20_myListAdapterHighlightsSelectedRowOnly() {
        MyListAdapter adapter = new MyListAdapter(a, new String[]{"News", "Rock", "Jazz"});
        adapter.setSelect(1);
        ListView list = new ListView(a);
        list.setAdapter(adapter);
        // The ListView is not attached to a window, so it is measured and laid out by hand;
        // without this, getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 400);
        TextView row = list.getChildAt(1).findViewById(R.id.pty_list_item);
        assertEquals("Rock", row.getText().toString());
        assertTrue(row.isSelected());
        row = list.getChildAt(2).findViewById(R.id.pty_list_item);
        assertEquals("Jazz", row.getText().toString());
        assertFalse(row.isSelected());
    }
}
