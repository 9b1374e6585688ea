/*
 * WebView client that keeps navigation inside the app. Every link load is cancelled and handed to
 * a UrlTapListener, and pages whose URL contains an entry of CONTENT_WITH_SAMEORIGIN_ISSUE are
 * fetched with Jsoup and served back as HTML. An Enter key the WebView did not handle is reported
 * to a KeyInputCompleteListener. Both listeners are optional and may stay null.
 */
package com.solvalor.barcelona;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.welvotec.library.logging.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HybridWebViewClient extends WebViewClient {

	public interface UrlTapListener {
		public void urlWasTapped(String url);
	}

    public interface KeyInputCompleteListener {
        public void keyInputHasCompleted(View view);
    }

	private UrlTapListener tapListener;

    private KeyInputCompleteListener keyInputCompleteListener;
		
	private static final String[] EXTENSIONS_TO_IGNORE = new String[] {
		".js",".css",".png",".jpg",".jpeg",".gif"
	};

	private static final String[] CONTENT_WITH_SAMEORIGIN_ISSUE = new String[] {
		"flickr"
	};
		
	public void setTapListener(UrlTapListener tapListener) {
		this.tapListener = tapListener;
	}

    public void setKeyInputCompleteListener(KeyInputCompleteListener listener) {
        this.keyInputCompleteListener = listener;
    }
		
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		// The framework default for this overload calls the String overload below with the request
		// URL, so both paths end in the same handling.
		return super.shouldOverrideUrlLoading(view, request);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		//Allow blank urls to be handled, but do not do anything with them
		if (url == null || url.length () == 0) {
			// Returning true cancels the load in the WebView, here and below, so the WebView never
			// navigates itself; only non-empty URLs reach the tap listener.
			return true;
		}

		if (tapListener != null) {
			tapListener.urlWasTapped(url);
		}

		return true;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		// A null result means there is no replacement content, and the WebView loads the URL
		// normally.
		WebResourceResponse response = this.getPageContent(url);
		if (response != null) {
			return response;
		} else {
			return super.shouldInterceptRequest(view, url);
		}
	}

	/**
	 * Uses plain substring tests on the URL, so .js also matches a .json URL. Example: a flickr
	 * page URL without any listed extension is fetched, while a flickr URL ending in .jpg returns
	 * null.
	 */
	@SuppressWarnings("deprecation")
	private WebResourceResponse getPageContent(final String url) {
		//If url contains any text from extensions to ignore, just use normal functionality
		if (FluentIterable.from(EXTENSIONS_TO_IGNORE)
							  .filter(
								  new Predicate<String>() {
									  @Override
									  public boolean apply(String input) {
										  return url.contains(input);
									  }
								  }
							  ).isEmpty()
			) {
			if (FluentIterable.from(CONTENT_WITH_SAMEORIGIN_ISSUE)
							  .filter(
								  new Predicate<String>() {
									  @Override
									  public boolean apply(String input) {
										  return url.contains(input);
									  }
								  }
							  ).isEmpty()) {
				return null;
			}
		} else {
			return null;
		}
		try {
			Log.i("Requesting: %s", url);
			Connection connection = Jsoup.connect(url);
				// A blocking network fetch; WebView calls shouldInterceptRequest on a background
				// thread, not the UI thread.
				Document document = connection.get();
				// The parsed document is re-serialized, so the bytes served are Jsoup's output;
				// getBytes() uses the platform default charset, which is UTF-8 on Android,
				// matching the declared encoding.
				InputStream responseData = new ByteArrayInputStream(document.toString().getBytes());
				return new WebResourceResponse("text/html", "UTF-8", responseData);
		}
		catch (Exception ex) {
			// Any failure, network or parse, returns null, which falls back to normal loading.
			Log.e(ex.getMessage());
			return null;
		}
	}

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            Log.d("keyboard test for action " + event.getKeyCode());
            if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if(keyInputCompleteListener != null) {
                    keyInputCompleteListener.keyInputHasCompleted(view);
                }
            }
    }
}
