package com.dalnelix.dab;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.callera.eventlibrary.EventMail;

/** Tuner frames for the screen tests, fed to MainActivity as DabService mails them, and the views they fill. */
final class Screens {
    static final int DAB = 2;

    /** FLAG_RECEIVE_DATA to MainActivity, as DabService sends each frame it reads. */
    static void deliver(MainActivity activity, byte[] frame) {
        EventMail mail = new EventMail();
        mail.setFlag(MailFlag.FLAG_RECEIVE_DATA);
        mail.putData(MailFlag.FLAG_RECEIVE_DATAS, frame);
        mail.putData(MailFlag.FLAG_RECEIVE_DATA_CHECKSUM, false);
        activity.MailBox(mail);
        Host.idle();
    }

    /** Stations sid 1..count (cid = sid), station playing is now playing: the screen as the tuner leaves it. */
    static void tune(MainActivity activity, int count, int playing) {
        int[][] stations = new int[count][];
        for (int i = 0; i < count; i++) {
            stations[i] = new int[]{i + 1, i + 1, 0};
        }
        deliver(activity, Tuner.playing(DAB, false, playing, 0, playing, "Ensemble", "", "S" + playing));
        deliver(activity, Tuner.list(0xC0, DAB, stations));
    }

    static View card(MainActivity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static int resId(Drawable drawable) {
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    static int heart(View card) {
        return resId(((ImageView) card.findViewById(R.id.station_favorite_button2)).getDrawable());
    }

    static boolean selected(View card) {
        return resId(card.findViewById(R.id.station_select_iv).getBackground()) == R.drawable.border;
    }
}
