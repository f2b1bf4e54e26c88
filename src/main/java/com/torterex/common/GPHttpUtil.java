/*
 * HTTP helpers: a 2xx status check, Base64 credential encoding from a URL's user-info or from a
 * name and password, and a device/app User-Agent string.
 */
package com.torterex.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import java.net.MalformedURLException;
import java.net.URL;

public class GPHttpUtil
{

    /**
     * Integer division maps 200–299 to 2; for example, 204 is true, while 199 or 301 is false.
     */
    public static boolean isSuccess(int statusCode)
    {
        return statusCode / 100 == 2;
    }

    /**
     * Output holder filled by getEncodedCredentials.
     */
    public static class UrlHolder{
        public String encodedCredentials;
        public String cleanUrl;
    }
    public static boolean getEncodedCredentials(String url, UrlHolder urlHolder) throws MalformedURLException
    {
        boolean result = false;

        URL urlObj = new URL(url);

        String credentials = urlObj.getUserInfo();
        if (!TextUtils.isEmpty(credentials))
        {
            urlHolder.encodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

            // replace is literal and removes every occurrence, not only the one before the host.
            urlHolder.cleanUrl = url.replace(credentials + "@", "");

            result = true;
        }else{
            urlHolder.cleanUrl = url;
        }
        return result;
    }

    /**
     * Same encoding as the URL form; null arguments become the text "null" through concatenation.
     */
    public static String getEncodedCredentials(String userName, String password)
    {
        String credentials = userName + ":" + password;
        return Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Builds manufacturer/model/release/versionName; if the package lookup fails, the version part
     * is left off.
     */
    public static String getHeaderUserAgent(Context context)
    {
        StringBuilder agentStringBuilder = new StringBuilder();
        agentStringBuilder.append(Build.MANUFACTURER)
                      .append("/")
                      .append(Build.MODEL)
                      .append("/")
                      .append(Build.VERSION.RELEASE);
        try
        {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            agentStringBuilder.append("/").append(packageInfo.versionName);
        }
        catch (PackageManager.NameNotFoundException ignored)
        {
        }
        return agentStringBuilder.toString();
    }
}
