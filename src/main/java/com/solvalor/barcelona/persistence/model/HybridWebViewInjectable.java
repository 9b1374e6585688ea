package com.solvalor.barcelona.persistence.model;

import com.welvotec.library.hybridwebview.HybridWebView;
import com.welvotec.library.hybridwebview.NativeViewOrHtml;

/**
 * Something that becomes a native view or a piece of HTML in a story's hybrid web view.
 */
public interface HybridWebViewInjectable {
    /**
     * Called with the story's web view; returns a native view or HTML for it.
     */
    NativeViewOrHtml makeInjectable(HybridWebView hybridWebView);
}
