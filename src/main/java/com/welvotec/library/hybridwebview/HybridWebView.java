package com.welvotec.library.hybridwebview;

import android.content.Context;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.welvotec.library.hybridwebview.NativeView.NativeViewLayoutOptions;
import com.welvotec.library.utils.Utils;
import com.nurun.winnipegsun.R;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * WebView that places native views over HTML placeholders, using positions reported by the page
 * through the JavaScript bridge.
 */
public class HybridWebView extends WebView implements JavascriptInterface.NativeViewPositionChangeListener {

    public interface DomDidLoadListener {
        void domDidLoadForHybridWebView(HybridWebView webView);
    }

    public interface ScrollingListener {
        void hybridWebViewDidScroll(HybridWebView webView, int scrollX, int scrollY);
    }

    private String  javascript;
    private int     currentContentHeight = 0;
    private List<NativeView> nativeViews = new ArrayList<>();
    private DomDidLoadListener domDidLoadListener;
    private ScrollingListener  scrollingListener;
    private boolean domDidLoad = false;
    private boolean didStartScroll = false;
    private boolean touchIsDown = false;

    public HybridWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HybridWebView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public HybridWebView(Context context) {
        super(context);
    }

    public void setDomDidLoadListener(DomDidLoadListener domDidLoadListener) {
        this.domDidLoadListener = domDidLoadListener;
    }

    public void setScrollingListener(ScrollingListener scrollingListener) {
        this.scrollingListener = scrollingListener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        javascript = Utils.loadStringFromRawId(R.raw.hybrid_web_view, getContext());
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // Clear the flag that indicated DOM content has been loaded.
        this.domDidLoad = false;

        // Add the JavaScript to the data
        if (javascript != null) {
            // The helper script is appended after the caller's markup, so it runs once the page
            // content is present.
            data += "<script>" + javascript + "</script>";
        }

        // The dark mode preference is read on every load, so a change takes effect on the next
        // load.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            if (PreferenceManager.getDefaultSharedPreferences(BarcelonaApplication.getApplication()).getBoolean("DARK_MODE", false)) {
                WebSettingsCompat.setForceDark(getSettings(), WebSettingsCompat.FORCE_DARK_ON);
            } else {
                WebSettingsCompat.setForceDark(getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
            }
        }

        getSettings().setJavaScriptEnabled(true);
        getSettings().setNeedInitialFocus(false);
        getSettings().setSupportZoom(false);
        getSettings().setBuiltInZoomControls(false);


        // Add the javascript bridge to the web view
        addJavascriptInterface(new JavascriptInterface(this), JavascriptInterface.JAVASCRIPT_INTERFACE_NAME);

        // Load the HTML as you normally would
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    public void addNativeViews(List<NativeView> nativeViews) {
        this.nativeViews.addAll(nativeViews);
        addNativeViewLayoutChangedListenersIfRequired(nativeViews);
    }

    /**
     * A null entry is ignored.
     */
    public void removeNativeView(NativeView nativeView) {
        if (nativeView != null) {

            this.nativeViews.remove(nativeView);

            ViewGroup view = nativeView.getView();
            if (view != null) {
                removeView(view);
            }
        }
    }

    public void removeNativeViews(List<NativeView> nativeViews) {
        for (NativeView nativeView : nativeViews) {
            removeNativeView(nativeView);
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();

        int currentHeight = getContentHeight();

        // Placeholders are refreshed only when the content height changes and only after the first
        // position report.
        if (currentHeight != this.currentContentHeight && this.domDidLoad) {
            this.currentContentHeight = currentHeight;
            super.loadUrl(String.format(Locale.US, "javascript:msdUpdateNativeViewHolders()"));
        }
    }

    private void addNativeViewLayoutChangedListenersIfRequired(List<NativeView> nativeViews) {
        for (final NativeView nativeView : nativeViews) {
            // Each view gets a new listener with every add, so adding the same view twice
            // registers two listeners.
            nativeView.getView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {

                    // Calculate the height and width of the old and new view, some product of
                    // which will change.
                    int newHeight = bottom - top;
                    int oldHeight = oldBottom - oldTop;

                    int newWidth = right - left;
                    int oldWidth = oldRight - oldLeft;

                    // Update the javascript on the page.
                    boolean willUpdateHeight = nativeView.getLayoutOptions().equals(NativeViewLayoutOptions.UseNativeViewHeight) || nativeView.getLayoutOptions().equals(NativeViewLayoutOptions.UseNativeViewSize);
                    boolean willUpdateWidth = nativeView.getLayoutOptions().equals(NativeViewLayoutOptions.UseNativeViewWidth) || nativeView.getLayoutOptions().equals(NativeViewLayoutOptions.UseNativeViewSize);

                    // Both the text and background colours are reapplied with each size push, so
                    // the page follows the current mode.
                    String fill = Util.swapHtmlColoursForMode("#000000", "#FFFFFF");
                    String background = Util.swapHtmlColoursForMode("#FFFFFF", "#000000");

                    if (newHeight != oldHeight && willUpdateHeight) {

                        // Update the height of the placeholder on the javascript side.
                        String height = String.format(Locale.US, "%dpx", Utils.dpFromPixels(newHeight, getContext()));
                        String javascript = String.format(Locale.US, "javascript:msdSetNativeViewHolderHeight(\"%s\", \"%s\");document.body.style.setProperty(\"color\", \"%s\");document.body.style.setProperty(\"background\", \"%s\");", nativeView.getUuid(), height, fill, background);
                        HybridWebView.super.loadUrl(javascript);
                    }

                    if (newWidth != oldWidth && willUpdateWidth) {
                        // Update the width of the view on the javascript side. This keeps the
                        // native view in line with its placeholder html element.
                        String width = String.format(Locale.US, "%dpx", Utils.dpFromPixels(newWidth, getContext()));
                        String javascript = String.format(Locale.US, "javascript:msdSetNativeViewHolderWidth(\"%s\", \"%s\");document.body.style.setProperty(\"color\", \"%s\");document.body.style.setProperty(\"background\", \"%s\");", nativeView.getUuid(), width, fill, background);
                        HybridWebView.super.loadUrl(javascript);
                    }
                }
            });
        }
    }

    @Override
    public void nativeViewHolderLocationsDidChange(Map<String, Rect> holderLocations) {

        for (NativeView nativeView : this.nativeViews) {
            Rect dimensions = holderLocations.get(nativeView.getUuid());

            if (dimensions == null) {
                continue;
            }

            boolean viewNeedsUpdate = false;

            // Get the pixel position of the old element.
            int oldTop = nativeView.getView().getTop();
            int oldLeft = nativeView.getView().getLeft();

            // These are the bounds coming from the JavaScript.
            int newTop = Utils.pixelsFromDp(dimensions.top, getContext());
            int newLeft = Utils.pixelsFromDp(dimensions.left, getContext());
            int newHeight = dimensions.height();
            int newWidth = dimensions.width();

            int nativeViewHeightDp = Utils.dpFromPixels(nativeView.getView().getHeight(), getContext());
            int nativeViewWidthDp = Utils.dpFromPixels(nativeView.getView().getWidth(), getContext());

            // Prepare the local variable to hold the new layout params. A view not yet added may
            // have none; it then starts from the defaults that addView would give it.
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) nativeView.getView().getLayoutParams();
            if (lp == null) {
                lp = (AbsoluteLayout.LayoutParams) generateDefaultLayoutParams();
            }

            if (nativeView.getLayoutOptions().equals(NativeViewLayoutOptions.UseNativeViewSize)) {
                // Force the native view to match it's specified size.
                lp = new AbsoluteLayout.LayoutParams(lp.width, lp.height, newLeft, newTop);
            } else if (nativeView.getLayoutOptions().equals(NativeViewLayoutOptions.UseNativeViewHeight)) {
                lp = new AbsoluteLayout.LayoutParams(Utils.pixelsFromDp(newWidth, getContext()), lp.height, newLeft, newTop);
            } else if (nativeView.getLayoutOptions().equals(NativeViewLayoutOptions.UseNativeViewWidth)) {
                lp = new AbsoluteLayout.LayoutParams(lp.width, Utils.pixelsFromDp(newHeight, getContext()), newLeft, newTop);
            }

            if (lp == null) {
                continue;
            }

            // Test whether the top position of the element has moved.
            if (newTop != oldTop) {
                lp.y = newTop;
                viewNeedsUpdate = true;
            }

            // Test whether the left position of the element has moved.
            if (newLeft != oldLeft) {
                lp.x = newLeft;
                viewNeedsUpdate = true;
            }

            // Test whether the height of the element has changed.
            if (newHeight != nativeViewHeightDp) {

                // When the native view owns its height, the placeholder is resized to match it
                // rather than resizing the view.
                if (nativeView.getLayoutOptions().equals(NativeViewLayoutOptions.UseNativeViewHeight) || nativeView.getLayoutOptions().equals(NativeViewLayoutOptions.UseNativeViewSize)) {

                    // Set the height of the placeholder to the current height of the native
                    // view.
                    String height = String.format(Locale.US, "%dpx", nativeViewHeightDp);
                    super.loadUrl(String.format(Locale.US, "javascript:msdSetNativeViewHolderHeight(\"%s\", \"%s\")", nativeView.getUuid(), height));
                } else {

                    // This element takes its height from the placeholder, so re-layout it.
                    viewNeedsUpdate = true;
                }
            }

            // Test whether the width of the element has moved.
            if (newWidth != nativeViewWidthDp) {
                if (nativeView.getLayoutOptions().equals(NativeViewLayoutOptions.UseNativeViewWidth) || nativeView.getLayoutOptions().equals(NativeViewLayoutOptions.UseNativeViewSize)) {
                    // Set the width of the placeholder to the current width of the native view.
                    String width = String.format(Locale.US, "%dpx", nativeViewWidthDp);
                    super.loadUrl(String.format(Locale.US, "javascript:msdSetNativeViewHolderWidth(\"%s\", \"%s\")", nativeView.getUuid(), width));
                } else {

                    // This element takes its width from the placeholder, so re-layout it.
                    viewNeedsUpdate = true;
                }
            }

            // If the view needs updates -- i.e. it has moved -- then re-render it.
            if (viewNeedsUpdate) {
                nativeView.getView().setLayoutParams(lp);
            }

            // If the native view does not have a parent, add it to this view.
            if (nativeView.getView().getParent() == null) {
                addView(nativeView.getView());
            }
        }

        // Trigger the dom did load event once.
        if (domDidLoad == false) {
            // Invoke the listener
            if (domDidLoadListener != null) {
                domDidLoadListener.domDidLoadForHybridWebView(this);
            }

            this.domDidLoad = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {

        return super.onTouchEvent(evt);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        boolean result = false;

        int action = ev.getAction();

        // Tracks the gesture; a scroll seen after touch-down makes this view keep the rest of the
        // gesture from its children.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                touchIsDown = false;
                break;
            case MotionEvent.ACTION_DOWN:
                touchIsDown = true;
                didStartScroll = false;
                break;
            case MotionEvent.ACTION_MOVE:
                break;
        }

        if (touchIsDown && didStartScroll) {
            result = true;
        } else {
            // Handles the event itself too, so the page can scroll even while a child view
            // receives the touch.
            onTouchEvent(ev);
            result = false;
        }

        return result;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollingListener != null) {
            scrollingListener.hybridWebViewDidScroll(this, l, t);
        }

        // Set on any scroll change, including ones caused by the program, during a touch.
        didStartScroll = true;
    }
}
