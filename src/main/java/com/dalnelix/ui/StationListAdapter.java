package com.dalnelix.ui;

import android.view.View;

import androidx.annotation.NonNull;

import com.dalnelix.dab.MainActivity;
import com.dalnelix.dab.radio.RadioStation;

/**
 * The vertical station list. It reuses StationListAdapterT's cards, highlight and scrolling, and
 * only changes what a card does: a tap plays the station at its position and the heart toggles
 * the favourite through the StationCardCb.
 */
public class StationListAdapter extends StationListAdapterT {
    private MainActivity playerActivity;
    private StationCardCb callback;

    public StationListAdapter(MainActivity playerActivity) {
        super(playerActivity);
        this.playerActivity = playerActivity;
    }

    public void setFavoriteUpdateCallback(StationCardCb callback) {
        this.callback = callback;
    }

    /**
     * The row is found by mode and cid, as in StationListAdapterT; the byte and index are not needed.
     */
    public void onFavoriteChanged(byte type, RadioStation radioStation, int index) {
        onFavoriteChanged(radioStation);
    }

    @Override
    public void onBindViewHolder(@NonNull final StationCard stationCard, int position) {
        super.onBindViewHolder(stationCard, position);

        stationCard.stationCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playerActivity.handleChannelClicked(stationCard.getAdapterPosition());
                callback.onEvent();
            }
        });
        stationCard.stationFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = stationCard.getAdapterPosition();
                RadioStation station = stationList[index];
                station.is_favorite = !station.is_favorite;
                // A String payload rebinds only the heart and the highlight.
                notifyItemChanged(index, "favorite_changed");
                callback.onFavoriteUpdate(station);
            }
        });
    }
}
