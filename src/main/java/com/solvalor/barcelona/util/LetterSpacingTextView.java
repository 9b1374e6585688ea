package com.solvalor.barcelona.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView whose letter spacing is given as tracking in dp, the unit of the property files;
 * Android measures letter spacing in ems, so it is converted again whenever the text size changes.
 */
public class LetterSpacingTextView extends AppCompatTextView {

    /**
     * Tracking in dp; 0 means none has been set.
     */
    private float spacing;

    public LetterSpacingTextView(Context context) {
        super(context);
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSpacing(float spacing) {
        this.spacing = spacing;
        applySpacing();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Called from the super constructor too, before any spacing is set.
        if (spacing != 0) {
            applySpacing();
        }
    }

    private void applySpacing() {
        // Letter spacing in ems is pixels over text size in pixels: 1 dp at density 2 on 28 px
        // text gives 2 / 28, about 0.07 em.
        setLetterSpacing(spacing * getResources().getDisplayMetrics().density / getTextSize());
    }
}
