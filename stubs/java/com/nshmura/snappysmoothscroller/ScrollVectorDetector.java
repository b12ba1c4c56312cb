// Stand-in for com.nshmura:snappysmoothscroller, which is not served here: the direction in which
// a target position lies.
package com.nshmura.snappysmoothscroller;

import android.graphics.PointF;

public interface ScrollVectorDetector {
    PointF getScrollVector(int targetPosition);
}
