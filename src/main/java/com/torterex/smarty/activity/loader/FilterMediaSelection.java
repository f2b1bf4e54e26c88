/*
 * Immutable description of a media query: a filter type constant, the content URI to query, a
 * selection clause and its arguments. DEFAULT carries ALL_MEDIA with no URI, clause or arguments,
 * and toString renders all the parts as text.
 */
package com.torterex.smarty.activity.loader;

import android.net.Uri;

public class FilterMediaSelection {

    /**
     * Filter types read by AppRollLoader, which sends MULTISHOT_ONLY to a grouped query and every
     * other type to a plain thumbnail query.
     */
    public static final int ALL_MEDIA = 0;
    public static final int PHOTOS_ONLY = 1;
    public static final int VIDEOS_ONLY = 2;
    public static final int MULTISHOT_ONLY = 3;

    public static final FilterMediaSelection DEFAULT = new FilterMediaSelection(ALL_MEDIA, null, null, null);

    private final Uri mUri;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final int mFilterType;

    public FilterMediaSelection(int filterType, Uri uri, String selection, String[] selectionArgs) {
        super();
        this.mFilterType = filterType;
        this.mUri = uri;
        this.mSelection = selection;
        this.mSelectionArgs = selectionArgs;
    }

    public int getFilterType() {
        return mFilterType;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getSelection() {
        return mSelection;
    }

    public String[] getSelectionArgs() {
        return mSelectionArgs;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        // Null parts print as "null"; DEFAULT renders as "[null, null, {}]", and the arguments "a"
        // and "b" render as "{a; b}".
        sb.append(getUri()==null ? "null" : getUri().toString());
        sb.append(", ");
        sb.append(getSelection());
        sb.append(", {");
        
        String [] selectionArgs = getSelectionArgs();
        if(selectionArgs != null) {
            for(int i = 0; i < selectionArgs.length; ++i) {
                // A separator goes before every argument except the first.
                if(i > 0) {
                    sb.append("; ");
                }
                sb.append(selectionArgs[i]);
            }
        }
        
        sb.append("}]");
        return sb.toString();
    }
}
