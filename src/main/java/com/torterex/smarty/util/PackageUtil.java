/*
 * Gathers package and intent helpers: loading a native library and reporting a failed load to
 * analytics, building an app-details settings intent, opening a URL only when some activity can
 * handle it, and looking up an installed package and its label. getAppName builds on
 * isAppInstalled, which returns a PackageInfo or null.
 */
package com.torterex.smarty.util;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.torterex.common.GPFileUtil;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.domain.model.constants.Analytics;

public class PackageUtil
{
    public static void loadLibrary(String libName)
    {
        // A false result is reported as a device/loadLibrary event labelled with build info and
        // the library name; nothing is returned to the caller.
        if (!GPFileUtil.loadLibrary(SmartyApp.getInstance(), libName))
        {
            final String buildInfo = Analytics.getBuildInfo() + "," + libName;
            SmartyApp.getTracker().trackEvent("device", "loadLibrary", buildInfo, 0);
        }
    }

    public static Intent navToPackageDetail(String packageName)
    {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // NEW_TASK lets the intent be started from a non-activity context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.parse("package:" + packageName);
        i.setData(uri);
        return i;
    }

    public static boolean openBrowser(SmartyActivityBase from, String url)
    {
        boolean linkFired = false;
        if (!TextUtils.isEmpty(url))
        {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Resolving first means a URL no app can handle returns false instead of starting an
            // activity; an empty or null URL also returns false.
            if (PackageUtil.activityExists(from.getPackageManager(), viewIntent))
            {
                from.startActivity(viewIntent);
                linkFired = true;
            }
        }
        return linkFired;
    }

    public static boolean activityExists(PackageManager mgr, Intent intent)
    {
        // MATCH_DEFAULT_ONLY limits the match to activities in CATEGORY_DEFAULT, which is what
        // startActivity resolves implicit intents against.
        ResolveInfo info = mgr.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return (info != null);
    }

    public static PackageInfo isAppInstalled(PackageManager mgr, String appPackage)
    {
        PackageInfo packageInfo = null;
        try
        {
            packageInfo = mgr.getPackageInfo(appPackage, PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            packageInfo = null;
        }
        return packageInfo;
    }

    public static String getAppName(PackageManager mgr, String appPackage)
    {
        String name = null;
        PackageInfo info = isAppInstalled(mgr, appPackage);
        // Null when the package is not installed or has no label.
        if ((info != null) && (info.applicationInfo != null))
        {
            final CharSequence seq = info.applicationInfo.loadLabel(mgr);
            if (seq != null)
            {
                name = seq.toString();
            }
        }
        return name;
    }
}
