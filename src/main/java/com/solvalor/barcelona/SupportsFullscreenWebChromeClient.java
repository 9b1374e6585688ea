package com.solvalor.barcelona;

import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * A {@link WebChromeClient} implementation that allows HTML5 video to play in full screen. This implementation relies
 * upon a fullscreen layout being available in the Activity. The layout will be displayed when a fullscreen video is
 * played in a given {@link android.webkit.WebView}.
 */
public class SupportsFullscreenWebChromeClient extends WebChromeClient {

    private FrameLayout customFullscreenView;
    private View videoView;
    private CustomViewCallback videoViewCallback;

    public SupportsFullscreenWebChromeClient(FrameLayout customFullscreenView) {
        this.customFullscreenView = customFullscreenView;
    }

    @Override
    public void onHideCustomView() {
        // Tells WebView the custom view has gone before detaching it; the callback is null if hide
        // comes without a prior show.
        if (videoViewCallback != null) {
            videoViewCallback.onCustomViewHidden();
        }
        customFullscreenView.setVisibility(View.INVISIBLE);
        if (videoView != null) {
            videoView.setVisibility(View.INVISIBLE);
            customFullscreenView.removeView(videoView);
        }
        // Clearing both fields means a second hide call only hides the container again.
        videoView = null;
        videoViewCallback = null;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        videoViewCallback = callback;
        videoView = view;
        // Fills the fullscreen container; it is assumed empty, since a second show without a hide
        // would add another child.
        customFullscreenView.addView(videoView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        customFullscreenView.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.VISIBLE);
    }
}
