/*
 * Logs at debug level a message with a URI's path, then one line per query parameter name and its
 * first value.
 */
package com.torterex.smarty.util;

import android.net.Uri;
import android.util.Log;

import java.util.Set;

public class LogUtils
{
    public static void dump(String tag, String message, Uri uri)
    {
        Set<String> params = uri.getQueryParameterNames();

        StringBuilder output = new StringBuilder();
        output.append(message + " ");
        output.append(uri.getPath() + "\n");

        for (String param: params )
        {
            output.append(param + " " + uri.getQueryParameter(param) + "\n");
        }

        Log.d(tag, output.toString());
    }
}
