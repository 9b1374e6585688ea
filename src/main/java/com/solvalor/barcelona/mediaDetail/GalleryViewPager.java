/*
 * A ViewPager subclass with no behaviour of its own: both constructors only pass their arguments
 * on to ViewPager.
 */
package com.solvalor.barcelona.mediaDetail;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager of the full-screen media viewer.
 */
public class GalleryViewPager extends ViewPager {

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
