/*
 * Runs when the share chooser broadcasts the PendingIntent built in
 * MediaSharingManager.launchChooserIntent. It reads back the article id and button location that
 * were copied onto that intent and adds the name of the picked app's service. It then logs one
 * "social_share" action. Any exception is caught and logged, so a failed report never escapes
 * onReceive.
 */
package com.solvalor.barcelona.sharing;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.common.base.Optional;
import com.welvotec.library.logging.Log;
import com.mparticle.MParticle;
import com.solvalor.barcelona.analytics.AnalyticsManager;
import com.solvalor.barcelona.util.Util;

import java.util.HashMap;

// Receives the target picked in the share chooser and logs the share to analytics.
public class ShareChooserReceiver extends BroadcastReceiver
{
    public ShareChooserReceiver()
    {

    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            // Keys are added only for extras that are non-null, so missing values are left out
            // rather than stored as null.
            HashMap<String, String> parameters = new HashMap();

            String articleID = intent.getStringExtra("article_id");
            if(articleID != null)
            {
                parameters.put("article_id", articleID);
            }

            String contentLocation = intent.getStringExtra("share_button_location");
            if(contentLocation != null)
            {
                parameters.put("share_button_location", contentLocation);
            }

            // The chooser adds EXTRA_CHOSEN_COMPONENT when a target is picked. If it is absent,
            // the event is still logged, just without share_channel.
            ComponentName clickedComponentName = (ComponentName) intent.getExtras().get(Intent.EXTRA_CHOSEN_COMPONENT);

            if (clickedComponentName != null)
            {
                String packageName = String.valueOf(clickedComponentName.getPackageName());

                parameters.put("share_channel", Util.getShareServiceName(packageName));
            }

            AnalyticsManager.getInstance().logAction("social_share", MParticle.EventType.Social, Optional.of(parameters));
        }
        catch (Exception e)
        {
            Log.exception(e, "Failed to report share destination");
        }
    }
}
