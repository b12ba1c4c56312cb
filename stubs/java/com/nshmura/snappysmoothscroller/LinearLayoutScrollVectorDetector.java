// Stand-in for com.nshmura:snappysmoothscroller, which is not served here: the scroll vector
// towards a position, as a LinearLayoutManager computes it.
package com.nshmura.snappysmoothscroller;

import android.graphics.PointF;

import androidx.recyclerview.widget.LinearLayoutManager;

public class LinearLayoutScrollVectorDetector implements ScrollVectorDetector {

    private final LinearLayoutManager mLayoutManager;

    public LinearLayoutScrollVectorDetector(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    @Override
    public PointF getScrollVector(int targetPosition) {
        return mLayoutManager.computeScrollVectorForPosition(targetPosition);
    }
}
