/*
 * Lays out the station list as a LinearLayoutManager whose smooth scrolls use
 * SnappySmoothScroller, which brings the target item to the centre and then snaps over a set
 * duration. The adapter changes that duration per scroll through setSnapDuration.
 */
package com.dalnelix.ui;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nshmura.snappysmoothscroller.LinearLayoutScrollVectorDetector;
import com.nshmura.snappysmoothscroller.SnapType;
import com.nshmura.snappysmoothscroller.SnappySmoothScroller;

public class StationListLayoutManager extends LinearLayoutManager {

    /**
     * Restored by the adapter after each smooth scroll it starts; it differs from the initial
     * snapDuration below.
     */
    public static int DEFAULT_SNAP_SPEED = 250;

    private int snapDuration = 150;

    public StationListLayoutManager(Context context) {
        super(context);
    }
    public StationListLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public void setSnapDuration(int duration) {
       snapDuration = duration;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // snapDuration is read when this scroller is built, so a later change applies to the next
        // smooth scroll, not one already running.
        SnappySmoothScroller smoothScroller = new SnappySmoothScroller.Builder()
                .setPosition(position)
                .setSnapType(SnapType.CENTER)
                .setSnapDuration(snapDuration)
                .setScrollVectorDetector(new LinearLayoutScrollVectorDetector(this))
                .build(recyclerView.getContext());
        startSmoothScroll(smoothScroller);
    }
}
