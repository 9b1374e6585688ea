/*
 * Bridge object that the page reaches under a fixed global name. The page calls updateNativeViews
 * with a JSON object that maps each native view id to its x, y, width and height. The method turns
 * these into Rects and posts the map to a single listener through a Handler, so the listener runs
 * on that Handler's thread.
 */
package com.welvotec.library.hybridwebview;

import android.graphics.Rect;
import android.os.Handler;

import com.welvotec.library.json.JsonHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JavascriptInterface {

    public static final String JAVASCRIPT_INTERFACE_NAME = "MSDHybridWebView";

    public interface NativeViewPositionChangeListener {
        void nativeViewHolderLocationsDidChange(Map<String, Rect> holderLocations);
    }

    private JavascriptInterface.NativeViewPositionChangeListener positionChangeListener;
    /**
     * A Handler built without a Looper binds to the creating thread's Looper; bridge methods run
     * on a WebView background thread, so posting here hands results back to that thread.
     */
    private Handler mainThreadHandler;

    public JavascriptInterface(JavascriptInterface.NativeViewPositionChangeListener nativeViewPositionChangeListener) {
        this.positionChangeListener = nativeViewPositionChangeListener;
        this.mainThreadHandler = new Handler();
    }

    @android.webkit.JavascriptInterface
    public void updateNativeViews(String nativeViewsJson) {

        // Final so the posted Runnable can capture it; once parsing ends it is not changed again.
        final Map<String, Rect> newLocations = new HashMap<>();

        JSONObject nativeViews = JsonHelper.jsonObjectFromString(nativeViewsJson);

        // If the JSON fails to parse, an empty map is still delivered to the listener.
        if (nativeViews != null) {
            Iterator<String> keysIterator = nativeViews.keys();

            while (keysIterator.hasNext()) {
                String key = keysIterator.next();

                JSONObject dimensions = nativeViews.optJSONObject(key);

                int left = dimensions.optInt("x");
                int top = dimensions.optInt("y");
                int width = dimensions.optInt("width");
                int height = dimensions.optInt("height");

                // Values stay in page units; for example x=10, y=20, width=100, height=50 gives
                // Rect(10, 20, 110, 70).
                Rect rect = new Rect(left, top, left + width, top + height);
                newLocations.put(key, rect);
            }
        }

        if (positionChangeListener != null) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    positionChangeListener.nativeViewHolderLocationsDidChange(newLocations);
                }
            });
        }
    }
}
