package com.dalnelix.dab;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * One full turn of a view about its vertical axis through (centerX, centerY) in 500 ms; reverse
 * turns the other way. A full turn ends face-on, so fillAfter leaves the view as it was.
 */
public class Rotate3DAnimation extends Animation {
    private final float centerX;
    private final float centerY;
    private final boolean reverse;
    private final Camera camera = new Camera();

    public Rotate3DAnimation(float centerX, float centerY, boolean reverse) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.reverse = reverse;
        setDuration(500);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = (reverse ? -360f : 360f) * interpolatedTime;
        Matrix matrix = t.getMatrix();
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
