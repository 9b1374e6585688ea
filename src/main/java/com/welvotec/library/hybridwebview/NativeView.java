/*
 * Pairs a native ViewGroup with HTML for its placeholder and a string id that links the two. The
 * id keys the location map that comes back from the page. The layout option says which dimensions
 * the native view itself dictates, rather than taking them from the placeholder.
 */
package com.welvotec.library.hybridwebview;

import android.view.ViewGroup;

import java.util.UUID;

public class NativeView {
    public enum NativeViewLayoutOptions {
        UseNativeViewHeight, UseNativeViewWidth, UseNativeViewSize
    }

    private String uuid;
    private ViewGroup view;
    private String html;

    /**
     * Size means both width and height come from the native view; Height and Width mean just that
     * one dimension.
     */
    private NativeViewLayoutOptions layoutOptions;

    public NativeView(ViewGroup view, String html, NativeViewLayoutOptions layoutOptions) {
        // A random UUID string serves as the id when none is supplied.
        this(UUID.randomUUID().toString(), view, html, layoutOptions);
    }

    public NativeView(String uuid, ViewGroup view, String html, NativeViewLayoutOptions layoutOptions) {
        this.uuid = uuid;
        this.view = view;
        this.html = html;
        this.layoutOptions = layoutOptions;
    }

    public String getUuid() {
        return uuid;
    }

    public ViewGroup getView() {
        return view;
    }

    public String getHtml() {
        return html;
    }

    public NativeViewLayoutOptions getLayoutOptions() {
        return layoutOptions;
    }
}
