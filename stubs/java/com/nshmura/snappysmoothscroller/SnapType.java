// Stand-in for com.nshmura:snappysmoothscroller, which is not served here: where the scroller
// puts its target position.
package com.nshmura.snappysmoothscroller;

public enum SnapType {
    CENTER
}
