/*
 * FrameLayout that holds the app toolbar, a masthead image and a title text view, all looked up by
 * id once inflation finishes. onFinishInflate also sets a mode-dependent background and tints the
 * toolbar's overflow icon. The public methods then show or hide the masthead and title, style the
 * title and center it.
 */
package com.solvalor.barcelona;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.util.Util;

public class BarcelonaToolbarContainer extends FrameLayout {

    public ImageView mastheadImageView;
    private TextView titleTextView;

    public BarcelonaToolbarContainer(Context context) {
        super(context);
    }

    public BarcelonaToolbarContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarcelonaToolbarContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // isInEditMode() is true in the layout editor preview, where the Util and ColorRef colour
        // lookups are skipped and the default background stays.
        if (!isInEditMode()) {
            int backgroundColor = Util.swapColoursForMode(Color.WHITE, Color.BLACK);
            setBackgroundColor(backgroundColor);
        }

        BarcelonaToolbar toolbar = this.findViewById(R.id.barcelona_toolbar);
        if (toolbar != null) {
            Drawable overflowIcon = toolbar.getOverflowIcon();
            if (overflowIcon != null) {
                if (!isInEditMode()) {
                    // The drawable is wrapped for tint support and mutated so the tint does not
                    // change other users of the same shared drawable state; the wrapper is then
                    // set back on the toolbar.
                    Drawable wrapped = DrawableCompat.wrap(overflowIcon);
                    Drawable mutate = wrapped.mutate();
                    int tintColor = Util.swapColoursForMode(ColorRef.NAVIGATION_BAR_TINT.get(), Color.WHITE);
                    DrawableCompat.setTint(mutate, tintColor);

                    toolbar.setOverflowIcon(wrapped);
                }
            }
        }

        // Either lookup returns null if the inflated layout lacks that id; the two setters below
        // check for null and do nothing in that case.
        mastheadImageView = this.findViewById(R.id.barcelona_toolbar_container_masthead_image_view);
        titleTextView = this.findViewById(R.id.barcelona_toolbar_container_title_text_view);
    }

    /**
     * Set masthead visible.
     */
    public void setMastheadVisible(boolean visible) {
        if (mastheadImageView != null) {
            // INVISIBLE rather than GONE, so a hidden masthead still takes up its space in the
            // layout.
            int visibility = visible ? VISIBLE : INVISIBLE;
            mastheadImageView.setVisibility(visibility);
        }
    }

    /**
     * Sets the title text and formatting attributes
     */
    public void applyTitleTextAttributes(String titleText, Typeface titleTextTypeface, float titleTextSize, int titleTextColor, boolean visible) {
        if (titleTextView != null) {
            titleTextView.setText(titleText);
            titleTextView.setTypeface(titleTextTypeface);
            titleTextView.setTextSize(titleTextSize);
            titleTextView.setTextColor(titleTextColor);
            int visibility = visible ? VISIBLE : INVISIBLE;
            titleTextView.setVisibility(visibility);
        }
    }

    /**
     * Centers the title text by clearing its margins.
     */
    public void centerTitleText() {
        // Requires the title view to have been found at inflation and to sit directly in a
        // FrameLayout, since its layout params are cast to FrameLayout.LayoutParams.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)titleTextView.getLayoutParams();
        layoutParams.topMargin = 0;
        layoutParams.rightMargin = 0;
        layoutParams.bottomMargin = 0;
        layoutParams.leftMargin = 0;
        layoutParams.gravity = Gravity.CENTER;
        titleTextView.setLayoutParams(layoutParams);
        titleTextView.requestLayout();
    }
}
