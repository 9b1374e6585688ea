// Stand-in for JW Player's TrackingRequestFactory (no registry serves the SDK): makes the Volley GET request
// that pings a tracking URL; the response is not used.
package com.jwplayer.core.tracking;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

public class TrackingRequestFactory {
  public static Request<String> create(String url) {
    return new StringRequest(Request.Method.GET, url, response -> { }, error -> { });
  }
}
