// Stand-in for JW Player's LicenseUtil (no registry serves the SDK). The licence check stays in force: this
// stand-in accepts no key, so no player is ever licensed (JWPlayer.setup reports the invalid licence).
package com.jwplayer.pub.api.license;

import android.content.Context;
import android.util.Log;

public class LicenseUtil {
  public void setLicenseKey(Context context, String licenseKey) {
    Log.w("LicenseUtil", "JW Player licence key not accepted");
  }
}
