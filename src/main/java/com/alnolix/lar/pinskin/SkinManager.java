/*
 * Lists the display names of installed skin packages. It asks the package manager for activities
 * that handle a view intent with the skin category. It then reads each package's skin_name string
 * resource, logging and collecting the names in the order the query returns them.
 */
package com.alnolix.lar.pinskin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SkinManager {

    public static List<String> getInstalledSkins(Context context) {
        Intent i = new Intent(Intent.ACTION_VIEW, null);
        i.addCategory("com.landicorp.pinpad.pinentry.server.SKIN");
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(i, 0);
        List<String> skins = new ArrayList<>();
        for (ResolveInfo resolveInfo : activityList) {
            String pkgName = resolveInfo.activityInfo.packageName;
            try {
                Resources targetResources = pm.getResourcesForApplication(pkgName);
                // Looks up the string by name in the other package's resources; 0 means that
                // package has no such string, and it is skipped.
                int skinStringId = targetResources.getIdentifier(pkgName + ":string/skin_name", null, null);
                if (skinStringId != 0) {
                    String skinName = pm.getText(pkgName, skinStringId, null).toString();
                    Log.i("SKIN_APP", skinName);
                    // A package with several matching activities adds its name once per activity.
                    skins.add(skinName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A package that can't be found is skipped after its stack trace is printed.
                e.printStackTrace();
            }
        }

        return skins;
    }
}
