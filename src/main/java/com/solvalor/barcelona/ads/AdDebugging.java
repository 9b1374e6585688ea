/*
 * Shows a dialog that summarises one DFPAd for debugging. The title names the debug event type,
 * and the body lists the ad unit id, the sizes as width-by-height values joined by "|", and the
 * string targeting parameters. buildAdDebugListener wraps this in a DFPAd debug listener bound to
 * one activity.
 */
package com.solvalor.barcelona.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.gms.ads.AdSize;

import java.util.HashMap;
import java.util.List;

public class AdDebugging {
    public enum AdDebugType {
        REQUEST, RESPONSE, FAILURE, MANUAL_IMPRESSION;
    }

    public static void showAdDebugMessageAlert(final Activity activity, final DFPAd ad, final AdDebugType type) {
        // Without an activity there is nothing to attach the dialog to, so the call does nothing.
        if (activity == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        switch (type) {
            case REQUEST: builder.setTitle("Ad Request"); break;
            case RESPONSE: builder.setTitle("Ad Response"); break;
            case FAILURE: builder.setTitle("Ad Failure"); break;
            case MANUAL_IMPRESSION: builder.setTitle("Ad Impression Manually Recorded"); break;
        }

        String message = "Ad Unit ID: " + ad.getAdUnitId();

        AdSize[] adSizes = ad.getAdSizes();
        StringBuilder adSizesStr = new StringBuilder();
        for (AdSize adSize : adSizes) {
            // Each size is appended as, say, "320x50|". The next step cuts the final "|", which
            // gives "320x50|300x250" for two sizes; this needs at least one size, because with
            // none the substring end is -1.
            adSizesStr.append(String.format(null, "%dx%d|", new Object[]{adSize.getWidth(), adSize.getHeight()}));
        }
        message += "\n\n" + "Size: " + adSizesStr.substring(0, adSizesStr.length() - 1);

        HashMap<String, Object> customTargetings = ad.getCustomTargetings();
        StringBuilder paramsStr = new StringBuilder("Parameters: ");
        for (String key : customTargetings.keySet()) {
            // String values add one "key=value, " pair each. List values add one pair per String
            // element, so pos=["1","2"] gives "pos=1, pos=2, ". Values of other types are left
            // out.
            if (customTargetings.get(key) instanceof String) {
                paramsStr.append(String.format("%s=%s, ", key, customTargetings.get(key)));
            } else if (customTargetings.get(key) instanceof List) {
                List list = (List) customTargetings.get(key);
                for (Object o : list) {
                    if (o instanceof String) {
                        paramsStr.append(String.format("%s=%s, ", key, o));
                    }
                }
            }
        }
        // Cutting two characters removes the trailing ", ". With no parameters it removes ": "
        // from the prefix, leaving just "Parameters".
        message += "\n\n" + paramsStr.substring(0, paramsStr.length() - 2);

        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public static DFPAd.DFPAdDebugListener buildAdDebugListener(final Activity activity) {
        // The lambda keeps the activity, so every debug event from the ad opens a dialog on it.
        return (ad, type) -> AdDebugging.showAdDebugMessageAlert(activity, ad, type);
    }
}
