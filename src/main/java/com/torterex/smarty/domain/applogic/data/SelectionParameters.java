/*
 * Immutable pair of a selection clause and its arguments for a data query.
 */
package com.torterex.smarty.domain.applogic.data;

/**
 * A query's selection clause with its arguments. DEFAULT selects every row.
 */
public class SelectionParameters {

    /**
     * A null selection with null arguments applies no row filter.
     */
    public static final SelectionParameters DEFAULT = new SelectionParameters(null, null);

    private final String mSelection;
    private final String[] mSelectionArgs;

    public SelectionParameters(String selection, String[] selectionArgs) {
        mSelection = selection;
        mSelectionArgs = selectionArgs;
    }

    public String getSelection() {
        return mSelection;
    }

    /**
     * Hands back the stored array itself, not a copy.
     */
    public String[] getSelectionArgs() {
        return mSelectionArgs;
    }
}
