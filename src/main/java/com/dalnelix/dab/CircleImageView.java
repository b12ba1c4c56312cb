package com.dalnelix.dab;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The round station logo (logo_r2d), drawn by de.hdodenhof's CircleImageView.
 */
public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
