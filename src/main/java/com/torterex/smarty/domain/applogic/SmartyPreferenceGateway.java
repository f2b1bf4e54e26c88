/*
 * Static helpers read the default SharedPreferences to choose OTA catalog URLs, the analytics
 * endpoint and tester name, the token environment and OTA credentials. Release builds ignore the
 * stored choices for the OTA catalog, the analytics endpoint and the token environment, and use
 * production values. Debug builds use the stored choices, each with a string-resource default.
 * updateJakartaEnvironment pushes the chosen environment into the static TokenConstants, so it
 * must run before token calls need those values.
 */
package com.torterex.smarty.domain.applogic;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;

import com.torterex.cloud.domain.TokenConstants;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;

public class SmartyPreferenceGateway
{
    /**
     * Stored staging URL, or the staging catalog resource when none is stored.
     */
    public static String getOtaStagedUrl(Context context)
    {

        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.prefs_key_ota_staging_url),
                        context.getString(R.string.ota_catalog_url_staging));
    }

    public static String getOtaCatalogUrl(Context context)
    {
        SmartyApp appInstance = SmartyApp.getInstance();
        String result = context.getString(R.string.ota_catalog_url);
        // A release build always returns ota_catalog_url. In debug, only the staging value
        // switches to getOtaStagedUrl; production and any unknown value keep the production URL.
        if (appInstance.isDebugBuild())
        {
            String value = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(context.getString(R.string.prefs_key_ota_source),
                            context.getString(R.string.ota_source_default_value));

            if (!TextUtils.equals(value, context.getString(R.string.ota_source_prod_value)))
            {
                if (TextUtils.equals(value, context.getString(R.string.ota_source_staging_value)))
                {
                    result = getOtaStagedUrl(context);
                }
            }
        }
        return result;
    }

    public static Pair<String, String> getDseAnalyticsEndpoint(Context context)
    {
        // First element is the collector URL, second the environment label; this pair is kept for
        // release builds, the production choice and any unrecognised stored value.
        Pair<String, String> result = new Pair<String, String>("https://dse-collector.prod.platform.example/dse-ep/MessageProxy", "production");

        SmartyApp smartyApp = SmartyApp.getInstance();
        // Release builds always get the production pair. In debug, staging, unit test and
        // integration test share the staging collector URL and differ only in the label; local is
        // the collector set in dse_analytics_local_url.
        if (smartyApp.isDebugBuild())
        {
            String value = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(context.getString(R.string.prefs_key_dse_analytics_endpoint),
                            context.getString(R.string.dse_analytics_source_default_value));

            if (!TextUtils.equals(value, context.getString(R.string.dse_analytics_prod_value)))
            {
                if (TextUtils.equals(value, context.getString(R.string.dse_analytics_staging_value)))
                {
                    result = new Pair<String, String>("https://dse-collector.staging.platform.example/dse-ep/MessageProxy", "staging");
                }
                else if (TextUtils.equals(value, context.getString(R.string.dse_analytics_unit_test_value)))
                {
                    result = new Pair<String, String>("https://dse-collector.staging.platform.example/dse-ep/MessageProxy", "unit_test");
                }
                else if (TextUtils.equals(value, context.getString(R.string.dse_analytics_integration_test_value)))
                {
                    result = new Pair<String, String>("https://dse-collector.staging.platform.example/dse-ep/MessageProxy", "integration_test");
                }
                else if (TextUtils.equals(value, context.getString(R.string.dse_analytics_local_value)))
                {
                    result = new Pair<String, String>(context.getString(R.string.dse_analytics_local_url), "local");
                }
            }
        }
        return result;
    }

    public static String getDseAnalyticsTesterName(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.prefs_key_dse_analytics_tester),
                        context.getString(R.string.dse_analytics_tester_default_value));
    }

    public static void updateJakartaEnvironment(Context context)
    {
        String[] values = context.getResources().getStringArray(R.array.jakarta_environment_values);
        String value;
        // Release builds ignore the stored choice and force the production environment value.
        if (!SmartyApp.getInstance().isDebugBuild())
        {
            value = context.getString(R.string.jakarta_environment_production_value);
        }
        else
        {
            value = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(context.getString(R.string.prefs_key_jakarta_environment),
                            context.getString(R.string.jakarta_environment_default_value));
        }

        int index;
        // Linear search for the chosen value; the index it finds selects the matching entry in the
        // client id, client secret and endpoint arrays, so all four arrays must share the same
        // order.
        for (index = 0; index < values.length; index++)
        {
            if (TextUtils.equals(value, values[index]))
                break;
        }

        String[] clientIds = context.getResources().getStringArray(R.array.jakarta_environment_client_id);
        String[] clientSecrets = context.getResources().getStringArray(R.array.jakarta_environment_client_secret);
        String[] baseEndpoints = context.getResources().getStringArray(R.array.jakarta_environment_base_endpoint);
        // Sets process-wide static values, so later token calls anywhere use this environment.
        TokenConstants.setClientId(clientIds[index]);
        TokenConstants.setClientSecret(clientSecrets[index]);
        TokenConstants.setBaseEndpoint(baseEndpoints[index]);
    }

    public static boolean isProductionEnvironment(Context context)
    {
        // Reads the stored choice whatever the build type, unlike updateJakartaEnvironment; with
        // nothing stored, the result is true only if the default value equals the production
        // value.
        String value = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.prefs_key_jakarta_environment),
                        context.getString(R.string.jakarta_environment_default_value));
        String production = context.getString(R.string.jakarta_environment_production_value);
        return TextUtils.equals(production, value);
    }

    public static String getOtaCredentials(Context context)
    {
        // Gives an empty string when no credentials are stored.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.prefs_key_ota_credentials), "");
    }
}
