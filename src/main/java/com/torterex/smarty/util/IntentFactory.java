/*
 * Builds intents that start a given activity class with a fragment name and hierarchy level as
 * extras, plus a collection variant that also adds the collection id and title.
 */
package com.torterex.smarty.util;

import android.content.Context;
import android.content.Intent;

public class IntentFactory
{
    public static Intent createCollectionIntent(final Context context,
                                                final Class<?> clz,
                                                final String fragmentName,
                                                final int heirarchalLevel,
                                                final long collectionId,
                                                final String collectionTitle)
    {
        // Built on the media library intent, so it carries the same extras and flags.
        Intent intent = createMediaLibraryIntent(context, clz, fragmentName, heirarchalLevel);
        intent.putExtra("collection_id", collectionId);
        intent.putExtra("collection_title", collectionTitle);
        return intent;
    }


    public static Intent createMediaLibraryIntent(final Context context,
                                                  final Class<?> clz,
                                                  final String fragmentName,
                                                  final int heirarchalLevel)
    {
        Intent intent = new Intent(context, clz);
        // Extras use literal keys, so the receiving activity must read these exact strings.
        intent.putExtra("extra_key_for_fragment_to_add", fragmentName);
        intent.putExtra("extra_key_heirarchy_level", heirarchalLevel);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // If the target activity already tops the task, it receives the intent instead of a new
        // instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }



}
