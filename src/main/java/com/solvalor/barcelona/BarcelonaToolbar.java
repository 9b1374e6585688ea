/*
 * Toolbar subclass with two styling helpers: one sets the bar to a fixed 90 dp height, the other
 * restyles the child TextView that shows the current title.
 */
package com.solvalor.barcelona;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.solvalor.barcelona.util.Util;

public class BarcelonaToolbar extends Toolbar {

    public BarcelonaToolbar(Context context) {
        super(context);
    }

    public BarcelonaToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BarcelonaToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Apply large style
     */
    public void applyLargeToolbarStyle() {
        // getLayoutParams() is null until the toolbar has layout params from a parent or an
        // inflated layout, so this must be called after that.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = Util.pixelsFromDp(90);
        setLayoutParams(layoutParams);
    }

    public void applyTitleTextAttributes(Typeface titleTextTypeface, float titleTextSize, int titleTextColor) {
        for (int position = 0;
             position < getChildCount();
             position++) {
            View view = getChildAt(position);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;

                // Children are scanned in order and only a TextView whose text equals getTitle()
                // is changed; the first match ends the loop, and with no match nothing is
                // restyled.
                if (!textView.getText().equals(getTitle())) {
                    continue;
                }
                textView.setTypeface(titleTextTypeface);
                // setTextSize(float) takes the value in scaled pixels (sp).
                textView.setTextSize(titleTextSize);
                textView.setTextColor(titleTextColor);
                return;
            }
        }
    }
}
