package com.solvalor.barcelona;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class ContentLoadingView extends LinearLayout {

    private static final int LOADING_VIEW_FADE_DURATION = 500;
    private ProgressBar loadingViewProgressBar;

    public ContentLoadingView(Context context) {
        super(context);
    }

    public ContentLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Starts hidden but laid out, so the first fade-in has its space ready.
        showLoading(false);
    }

    /**
     * Sets the visibility of the loading view
     *
     * @param visible The visibility
     */
    public void showLoading(boolean visible) {
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * Sets the visibility of the loading view with an animation
     */
    public void showLoadingAnimated(final boolean loading) {
        // No-op when already in the requested state, which prevents a restarted fade from
        // flickering. While a fade runs the view is visible either way, so a request then always
        // starts a new fade that replaces it.
        Animation fade = getAnimation();
        if ((fade == null || fade.hasEnded()) && (((getVisibility() == VISIBLE) && loading) || ((getVisibility() != VISIBLE) && !loading))) {
            return;
        }
        float fromAlpha = loading ? 0.0f : 1.0f;
        float toAlpha = loading ? 1.0f : 0.0f;
        AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
        alphaAnimation.setDuration(LOADING_VIEW_FADE_DURATION);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Visible during both fades, so the fade-out is seen before the final state is
                // applied.
                setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showLoading(loading);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(alphaAnimation);
    }
}
