package com.solvalor.barcelona;

import com.welvotec.library.hybridwebview.NativeView;
import com.welvotec.library.logging.Log;

/**
 * Wrapper objects for HTML content, holding either an HTML string or a
 * {@link NativeView NativeView}.
 * 
 */
public class HtmlContentWrapper {
	/**
	 * An enumeration containing all allowed content types for web layout.
	 * 
	 */
    public enum HtmlContentType {FOOTER, CONTENT, HEADER};
	
	/**
	 * Exactly one of nativeView or htmlContent is set, depending on the constructor used.
	 */
	private NativeView nativeView;
	private HtmlContentType contentType;
	private String htmlContent;
	
	/**
	 * Constructor to create an {@code HtmlContentWrapper} with a
	 * {@link NativeView NativeView}
	 * 
	 * @param nativeView The {@code NativeView} to initialize with
	 * @param contentType The {@link HtmlContentType} of this content
	 */
	public HtmlContentWrapper(NativeView nativeView,
								HtmlContentType contentType) {
		this.nativeView = nativeView;
		this.contentType = contentType;
	}
	
	/**
	 * Constructor to create an {@code HtmlContentWrapper} with an HTML
	 * {@code String}
	 * 
	 * @param htmlContent The HTML {@code String} to initialize with
	 * @param contentType The {@link HtmlContentType} of this content
	 */
	public HtmlContentWrapper(String htmlContent,
								HtmlContentType contentType) {
		this.htmlContent = htmlContent;
		this.contentType = contentType;
	}
	
	/**
	 * Returns the HTML of this {@code HtmlContentWrapper}, whether it was
	 * initialized with a {@code NativeView} or an HTML {@code String}
	 * 
	 * @return The HTML of this {@code HtmlContentWrapper}
	 */
	public String getHtml() {
		// A non-null HTML string takes priority over the native view.
		if (htmlContent != null)
			return htmlContent;
		else if (nativeView != null && nativeView.getHtml() != null)
			return nativeView.getHtml();
		else {
			Log.d("HtmlContentWrapper must contain either htmlContent"
					+ " or a native view. Both were null");
			// Throws when neither source yields HTML, including a native view whose HTML is null.
			throw new RuntimeException();
		}
	}

	/**
	 * Returns the {@code NativeView} this {@code HtmlContentWrapper}
	 * was initialized with
	 * 
	 * @return The NativeView this HtmlContentWrapper was initialized with
	 */
	public NativeView getNativeView() {
		return nativeView;
	}

	/**
	 * Returns the HTML {@code String} this {@code HtmlContentWrapper}
	 * was initialized with
	 * 
	 * @return The HTML String this HtmlContentWrapper was initialized with
	 */
	public String getHtmlContent() {
		return htmlContent;
	}

	/**
	 * Returns the {@link HtmlContentType HtmlContentType} of this 
	 * {@code HtmlContentWrapper}.
	 * 
	 * @return This {@code HtmlContentWrapper}'s HtmlContentType
	 */
	public HtmlContentType getContentType() {
		return contentType;
	}
}
