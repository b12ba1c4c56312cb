// Stand-in for com.nshmura:snappysmoothscroller, which is not served here: a smooth scroller that
// brings its target position to the snap place (the centre for CENTER) within the snap duration.
package com.nshmura.snappysmoothscroller;

import android.content.Context;
import android.graphics.PointF;

import androidx.recyclerview.widget.LinearSmoothScroller;

public class SnappySmoothScroller extends LinearSmoothScroller {

    private final SnapType mSnapType;
    private final int mSnapDuration;
    private final ScrollVectorDetector mScrollVectorDetector;

    private SnappySmoothScroller(Context context, Builder builder) {
        super(context);
        mSnapType = builder.mSnapType;
        mSnapDuration = builder.mSnapDuration;
        mScrollVectorDetector = builder.mScrollVectorDetector;
        setTargetPosition(builder.mPosition);
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        return mScrollVectorDetector.getScrollVector(targetPosition);
    }

    @Override
    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
        if (mSnapType == SnapType.CENTER) {
            return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
        }
        return super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, snapPreference);
    }

    /**
     * The last step, once the target is laid out, takes the snap duration.
     */
    @Override
    protected int calculateTimeForDeceleration(int dx) {
        return mSnapDuration;
    }

    /**
     * Each step of the seek for a target not yet laid out takes the snap duration too.
     */
    @Override
    protected int calculateTimeForScrolling(int dx) {
        return mSnapDuration;
    }

    public static class Builder {
        private int mPosition;
        private SnapType mSnapType;
        private int mSnapDuration;
        private ScrollVectorDetector mScrollVectorDetector;

        public Builder setPosition(int position) {
            mPosition = position;
            return this;
        }

        public Builder setSnapType(SnapType snapType) {
            mSnapType = snapType;
            return this;
        }

        public Builder setSnapDuration(int snapDuration) {
            mSnapDuration = snapDuration;
            return this;
        }

        public Builder setScrollVectorDetector(ScrollVectorDetector scrollVectorDetector) {
            mScrollVectorDetector = scrollVectorDetector;
            return this;
        }

        public SnappySmoothScroller build(Context context) {
            return new SnappySmoothScroller(context, this);
        }
    }
}
