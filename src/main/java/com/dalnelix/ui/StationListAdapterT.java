/*
 * Shows an array of radio stations as numbered cards in a RecyclerView, marking the current
 * station with a border and showing a heart icon for its favourite state, and keeps the chosen
 * card scrolled to the centre. Callers report station, cursor and favourite changes through the
 * on...Changed methods. These update the shared indices, refresh only the affected cards through
 * String payloads that trigger a partial rebind, and queue a scroll. The scroll listener drains
 * that queue (nextScrollIndex, scrollingToIndex, waitForIdleScroll), so a new scroll starts only
 * when the list is idle or a jump has settled. The adapter must be attached before any scroll is
 * requested, because onAttachedToRecyclerView sets the view and layout manager.
 */
package com.dalnelix.ui;

import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnelix.dab.MainActivity;
import com.dalnelix.dab.R;
import com.dalnelix.dab.radio.RadioStation;
import com.dalnelix.util.DabLog;

import java.util.List;

public class StationListAdapterT extends RecyclerView.Adapter<StationListAdapterT.StationCard> {
    private RecyclerView recyclerView;
    private MainActivity playerActivity;
    /**
     * Index the list last settled on after a queued scroll. The listener sets it when scrolling
     * goes idle, and a new list resets it to 0.
     */
    private int currentScrollIndex = 0;
    /* position of highlight */
    private int currentStationIndex = 0;
    /* position cursor */
    private int cursorIndex = 0;
    /**
     * Pending scroll target, or -1 when there is none. scrollWhenPossible writes it and
     * startNextScroll consumes it.
     */
    private int nextScrollIndex = -1;
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

        // Runs on every scroll step and on idle. When idle, the target being scrolled to counts as
        // reached. The in-progress target is then cleared and any pending scroll is started,
        // unless a jump is still waiting for idle. Clearing first lets startNextScroll accept a
        // pending index equal to the old target.
        private void checkScrollsQueue() {
            if(recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && scrollingToIndex != -1) {
                currentScrollIndex = scrollingToIndex;
            }
            if(!waitForIdleScroll || recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                scrollingToIndex = -1;
                //check for pending scrolls
                if(nextScrollIndex != -1) {
                    startNextScroll();
                }
            }
        }
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                checkScrollsQueue();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Checking on each step lets a pending scroll interrupt a fling when waitForIdleScroll
            // is false, since startNextScroll stops it first. This also covers the onScrolled that
            // RecyclerView reports after a scrollToPosition layout changes the visible range,
            // while the state is still idle.
            checkScrollsQueue();
        }
    };
    private StationListLayoutManager layoutManager;

    /**
     * Callback interface for events from a station card in the station list.
     */
    public interface StationCardCb {
        void onEvent();
        void onFavoriteUpdate(RadioStation radioStation);

    }
    /**
     * Target of the scroll in progress, or -1. startNextScroll ignores a pending index equal to it
     * until the listener clears it.
     */
    private int scrollingToIndex = -1;

    /**
     * Holds the views of one card. cardColour caches the last highlight state chosen by colorCard,
     * so the background is only reset when that state changes.
     */
    public class StationCard extends RecyclerView.ViewHolder {
        CardView stationCardLayout;
        ConstraintLayout constraintLayout;
        TextView stationName;
        TextView stationEnsemble;
        ImageButton stationFavorite;
        ImageView imageView;
        int cardColour;

        StationCard(View stationCardView) {
            super(stationCardView);

            // Resize the cards according to the device screen size.
            stationCardLayout = stationCardView.findViewById(R.id.station_item_layout2);
            ViewGroup.LayoutParams params = stationCardLayout.getLayoutParams();
            DisplayMetrics displayMetrics = stationCardView.getResources().getDisplayMetrics();
            // Card height is 20% of the display height.
            params.height = (int)(displayMetrics.heightPixels * 0.20);
            // Integer division comes first. With a 1920-pixel-high display the height is 384 and
            // the width is 384 / 3 * 4 = 512, a 4:3 card.
            params.width =  params.height / 3 * 4;

            stationCardLayout.setLayoutParams(params);

            constraintLayout = stationCardView.findViewById(R.id.station_item_inner_layout2);
            stationName = stationCardView.findViewById(R.id.station_name_card_text2);
            stationEnsemble = stationCardView.findViewById(R.id.station_ensemble_name_card_text2);
            stationFavorite = stationCardView.findViewById(R.id.station_favorite_button2);
            imageView = stationCardView.findViewById(R.id.station_select_iv);
        }
    }

    /**
     * Copy of the records being shown, indexed by adapter position. It is null after the list is
     * cleared, which getItemCount treats as empty.
     */
    RadioStation[] stationList = new RadioStation[0];
    /**
     * Set while a jump to an off-screen card is settling, so the listener holds back the follow-up
     * smooth scroll until scrolling is idle.
     */
    private boolean waitForIdleScroll = false;

    public StationListAdapterT(MainActivity playerActivity) {
        this.playerActivity = playerActivity;
        setHasStableIds(true);
        // These colours only key the cached highlight state in colorCard; what is drawn is the
        // border drawable or a transparent background.
        SELECTED_BACKGROUND_COLOR = ContextCompat.getColor(playerActivity, R.color.colorPrimaryDark);
        REGULAR_CARD_COLOR = ContextCompat.getColor(playerActivity, R.color.backgroundGrey);
    }

    @NonNull
    @Override
    public StationCard onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View stationCardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.station_card_layout2, parent, false);
        return new StationCard(stationCardView);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(onScrollListener);
        // The cast requires the RecyclerView to use a StationListLayoutManager. startNextScroll
        // and the cursor and station methods call it directly.
        layoutManager = (StationListLayoutManager)recyclerView.getLayoutManager();
        // setAnimations dereferences recyclerView and its item animator, so it must run after the
        // field is assigned.
        setAnimations(true);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Scroll-related methods dereference the fields nulled here, so they should only be called
        // while the adapter is attached.
        this.recyclerView.removeOnScrollListener(onScrollListener);
        this.recyclerView = null;
        this.layoutManager = null;
    }

    private void favoriteCard(RadioStation station, StationCard stationCard) {
        if (station.is_favorite) {
            stationCard.stationFavorite.setImageResource(R.drawable.heart_red);
        } else {
            stationCard.stationFavorite.setImageResource(R.drawable.heart_white);
        }
    }

    private int SELECTED_BACKGROUND_COLOR;
    private int REGULAR_CARD_COLOR;

    /**
     * Only currentStationIndex decides the highlight; the cursor position does not. The border or
     * transparent background is set only when the state changes, for example when the current
     * station moves off this card.
     */
    private void colorCard(StationCard stationCard, int position) {

        int newColour = (position == currentStationIndex) ? SELECTED_BACKGROUND_COLOR : REGULAR_CARD_COLOR;

        if(stationCard.cardColour != newColour) {
            if (position == currentStationIndex) {
                stationCard.imageView.setBackgroundResource(R.drawable.border);
            } else {
                stationCard.imageView.setBackgroundResource(R.color.transparent);
            }
            stationCard.cardColour = newColour;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull StationCard stationCard, int position, @NonNull List<Object> payloads) {
        // Only the last payload counts. Both event names are Strings, so every payload
        // notification from this adapter refreshes just the border and heart and leaves the title
        // and number alone. An empty payload list, as from the range notifications, gets a full
        // bind.
        if (!payloads.isEmpty()) {
            Object object = payloads.get(payloads.size() - 1);
            if(object instanceof String) {
                final RadioStation radioStation = stationList[position];
                colorCard(stationCard, position);
                favoriteCard(radioStation, stationCard);
                return;
            }
        }/* Otherwise update the entire view */
            onBindViewHolder(stationCard, position);
    }

    /**
     * Sets the station title and list number, and adds an onClickListener that scrolls to the
     * card if it is the current station, or selects the station otherwise.
     * @param stationCard Object representing the station card that has been bound to.
     * @param position The position of the station card.
     */
    @Override
    public void onBindViewHolder(@NonNull final StationCard stationCard, int position) {
        final RadioStation radioStation = stationList[position];
        String stationTitle = radioStation.getCardName();

        stationCard.stationName.setText(stationTitle);
        // The visible number is the 1-based position, so position 0 reads "1".
        stationCard.stationEnsemble.setText(position + 1 + "");

        colorCard(stationCard, position);

        favoriteCard(radioStation, stationCard);

        stationCard.stationCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition is read at click time rather than capturing position, so the
                // click follows the card if items shift. Tapping the current station only
                // re-centres it; any other card is handed to the activity.
                if (currentStationIndex == stationCard.getAdapterPosition()) {
                    scrollWhenPossible(stationCard.getAdapterPosition());
                } else
                    playerActivity.handleChannelClicked(stationList[stationCard.getAdapterPosition()]);
            }
        });
    }

    private static String CURSOR_CHANGED_EVENT = "cursor_changed";
    private static String SELECTION_CHANGED_EVENT = "selection_changed";

    /**
     * Gets the number of stations in the list.
     * @return The number of stations loaded in the adapter.
     */
    @Override
    public int getItemCount() {
        if (stationList == null)
            return 0;
        return stationList.length;
    }

    /**
     * Enables/disables the animations occur during changing/deleting/adding/moving of items in the recyclerview
     * @param enableAnimations enable animations flag
     */
    public void setAnimations(boolean enableAnimations) {
        if (enableAnimations) {
            // Item animator durations are in milliseconds. Changes take 10 and removals are
            // instant, so payload refreshes barely animate.
            recyclerView.getItemAnimator().setChangeDuration(10);
            recyclerView.getItemAnimator().setRemoveDuration(0);
            recyclerView.getItemAnimator().setMoveDuration(100);
            recyclerView.getItemAnimator().setAddDuration(100);
        } else {
            recyclerView.getItemAnimator().setChangeDuration(0);
            recyclerView.getItemAnimator().setRemoveDuration(0);
            recyclerView.getItemAnimator().setMoveDuration(0);
            recyclerView.getItemAnimator().setAddDuration(0);
        }
    }

    /**
     * Initializes a new StationList, or clears it when null is given.
     * @param stationRecords The station records to show.
     */
    public void initialiseNewStationList(RadioStation[] stationRecords) {

        // Clearing notifies removal of every old item and leaves stationList null. A second clear
        // does nothing.
        if (stationRecords == null) { /* Clear the station list */
            if(stationList != null) {
                notifyItemRangeRemoved(0, stationList.length);
                stationList = null;
            }
            return;
        }

        // After a new list, no card is current or under the cursor, and any queued or waiting
        // scroll is dropped.
        cursorIndex = -1;
        currentStationIndex = -1;
        scrollingToIndex = -1;
        nextScrollIndex = -1;
        currentScrollIndex = 0;
        currentlyHighlightedIndex = -1;
        waitForIdleScroll = false; //cancel pending scroll

        int oldCount = getItemCount();
        // The array is copied, so later changes to the caller's array do not reach the adapter.
        // The station objects are shared, and onFavoriteChanged writes to them.
        stationList = stationRecords.clone();

        // Old 10 and new 6 removes 6–9 and changes 0–5. Old 6 and new 10 changes 0–5 and inserts
        // 6–9.
        if(stationList.length < oldCount) {
            notifyItemRangeRemoved(stationList.length, oldCount - stationList.length);
        }
        if(oldCount > 0) { /* Tell the recycler view that all the items has changed */
            notifyItemRangeChanged(0, Math.min(oldCount, stationList.length));
            if(stationList.length > oldCount) {
                notifyItemRangeInserted(oldCount, stationList.length - oldCount);
            }
        } else { /* Initial setting of the item list */
            // With no previous items, as on first load or after clearing, a full data-set change
            // is used.
            notifyDataSetChanged();
        }
    }

    public int getCursorIndex() {
        return cursorIndex;
    }

    private int currentlyHighlightedIndex;

    private void startNextScroll() {
        // Nothing happens when no index is pending or the pending index is already the target. In
        // that case it stays pending until the listener clears scrollingToIndex. stopScroll
        // cancels any fling before the new scroll starts.
        if(scrollingToIndex != nextScrollIndex && nextScrollIndex >= 0) {
                int index = nextScrollIndex;
                nextScrollIndex = -1;
                recyclerView.stopScroll();//cancel any ongoing momentum scrolls
                // A visible target is smooth-scrolled to the centre directly. The layout manager
                // reads the snap duration while building its scroller inside
                // smoothScrollToPosition, so resetting it afterwards affects only later scrolls.
                // That is how the 1 set for cursor moves lasts for one scroll.
                if(layoutManager.findFirstVisibleItemPosition() <= index && layoutManager.findLastVisibleItemPosition() >= index) {
                    scrollingToIndex = index;
                    recyclerView.smoothScrollToPosition(index);
                    layoutManager.setSnapDuration(StationListLayoutManager.DEFAULT_SNAP_SPEED);
                } else {
                    // Jump to the item first; the smooth scroll follows once scrolling is idle
                    waitForIdleScroll = true;
                    if(nextScrollIndex == -1) {
                        nextScrollIndex = index;
                    }
                    scrollingToIndex = index;
                    recyclerView.scrollToPosition(nextScrollIndex);
                }
        }
    }

    private void scrollWhenPossible(int index) {
        // Replaces any pending target, so only the newest request is kept. Clearing
        // waitForIdleScroll lets the listener start it on the next scroll step even during a
        // fling. When the list is already idle, it starts at once.
        waitForIdleScroll = false;
        nextScrollIndex = index;

        if(recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            startNextScroll();
        }
    }

    public void onFavoriteChanged(RadioStation radioStation) {
        /* find position of station */
        int index = 0;
        // Stations are matched by mode_flags_bit and getcid(), not by reference. The first match
        // wins, and a station not in the list is ignored.
        for (index = 0; index < getItemCount(); ++index) {
            if (radioStation.mode_flags_bit == stationList[index].mode_flags_bit &&
                    radioStation.getcid() == stationList[index].getcid()) {
                break;
            }
        }
        if (index >= getItemCount()) {
            return;
        }
        stationList[index].is_favorite = radioStation.is_favorite;
        // The payload makes the card rebind only its heart and border.
        notifyItemChanged(index, CURSOR_CHANGED_EVENT);
    }

    /**
     * Called when the cursor position changes. Updates the affected visible cards by passing
     * a payload, and scrolls to the new cursor position.
     * @param index represents the index of the changed cursor
     */
    public void onCursorPositionChanged(int index) {
        // -1 or an unchanged cursor does nothing.
        if(index == -1 || index == cursorIndex)
            return;

        cursorIndex = index;

        if(currentlyHighlightedIndex != -1) {
            if (layoutManager.findFirstVisibleItemPosition() <= currentlyHighlightedIndex &&
                    layoutManager.findLastVisibleItemPosition() >= currentlyHighlightedIndex) {
                notifyItemChanged(currentlyHighlightedIndex, CURSOR_CHANGED_EVENT);
            }
        }

        // Only a visible card is refreshed; an off-screen card is fully bound when it scrolls in.
        if(layoutManager.findFirstVisibleItemPosition() <= cursorIndex &&
                layoutManager.findLastVisibleItemPosition() >= cursorIndex) {
            notifyItemChanged(cursorIndex, CURSOR_CHANGED_EVENT);
        }

        // A snap of 1 makes the cursor scroll settle almost at once. startNextScroll restores the
        // default after building that scroller.
        layoutManager.setSnapDuration(1);
        scrollWhenPossible(cursorIndex);
    }

    /**
     * Moves both the current station and the cursor to index. An index of -1 clears the highlight
     * without scrolling.
     */
    public void onCurrentStationChanged(int index) {
        if (currentStationIndex == index) {
            return;
        }

        int oldcursorIndex = cursorIndex;
        int oldStationIndex = currentStationIndex;

        cursorIndex = index;
        currentStationIndex = index;

        DabLog.LOGD("ListAdapter", "nw onCurrentStationChanged currentStationIndex=" + currentStationIndex);

        // Each old card is notified once. Old cursor 3, old station 5 and new 7 notifies 3, 5 and
        // 7. If the old cursor and station are both 5, it notifies 5 once, then 7.
        if (oldcursorIndex > -1 && index != oldcursorIndex) { /* Removed overlap */
            notifyItemChanged(oldcursorIndex, SELECTION_CHANGED_EVENT);
        }

        if (oldStationIndex > -1 && oldcursorIndex != oldStationIndex) { /* Removed overlap */
            notifyItemChanged(oldStationIndex, SELECTION_CHANGED_EVENT);
        }

        if (currentStationIndex > -1) {
            notifyItemChanged(currentStationIndex, SELECTION_CHANGED_EVENT);
            scrollWhenPossible(currentStationIndex);
        }
    }

    /**
     * Looks the station up by the same fields as onFavoriteChanged. A station not in the list
     * becomes -1, which removes the highlight from the old card and scrolls nowhere. The rest
     * mirrors onCurrentStationChanged(int).
     */
    public void onCurrentStationChanged(RadioStation radioStation) {
        /* find position of station */
        int index = 0;
        for (index = 0; index < getItemCount(); ++index) {
            if (radioStation.mode_flags_bit == stationList[index].mode_flags_bit &&
                    radioStation.getcid() == stationList[index].getcid()) {
                break;
            }
        }
        if (index >= getItemCount()) {
            index = -1;
        }

        if (currentStationIndex == index) {
            return;
        }

        int oldcursorIndex = cursorIndex;
        int oldStationIndex = currentStationIndex;
        cursorIndex = index;
        currentStationIndex = index;
        DabLog.LOGD("ListAdapter", "nw onCurrentStationChanged currentStationIndex=" + currentStationIndex);

        if (oldcursorIndex > -1 && index != oldcursorIndex) { /* Removed overlap */
            notifyItemChanged(oldcursorIndex, SELECTION_CHANGED_EVENT);
        }

        if (oldStationIndex > -1 && oldcursorIndex != oldStationIndex) { /* Removed overlap */
            notifyItemChanged(oldStationIndex, SELECTION_CHANGED_EVENT);
        }
        if (currentStationIndex > -1) {
            notifyItemChanged(currentStationIndex, SELECTION_CHANGED_EVENT);
            scrollWhenPossible(currentStationIndex);
        }
    }

    @Override
    public long getItemId(int position) {
        // Positions double as stable ids, so an id follows the position, not the station.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position has its own view type, and RecyclerView reuses holders only within a type,
        // so a recycled card comes back to the same position.
        return position;
    }
}
