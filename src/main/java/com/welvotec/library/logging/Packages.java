package com.welvotec.library.logging;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app package.
 */
class Packages {

    /**
     * A development build is a debuggable one.
     */
    static boolean isDevelopmentBuild(Context context) throws PackageManager.NameNotFoundException {
        // Looks up this app's own package; NameNotFoundException goes to the caller.
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        // Set by the manifest's debuggable attribute.
        return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
