/*
 * Holds either a NativeView or an HTML string; the constructor used sets one field, and the other
 * stays null.
 */
package com.welvotec.library.hybridwebview;

public class NativeViewOrHtml {
    private NativeView nativeView;
    private String htmlString;

    public NativeViewOrHtml(String htmlString) {
        this.htmlString = htmlString;
    }

    public NativeViewOrHtml(NativeView nativeView) {
        this.nativeView = nativeView;
    }

    public String getHtmlString() {
        return htmlString;
    }

    public NativeView getNativeView() {
        return nativeView;
    }
}
