/*
 * Wraps a FilterMediaSelection and combines it with its own clause. The own clause comes first,
 * then " AND (" plus the wrapped clause plus ")". The own arguments are followed by the wrapped
 * ones, so the placeholders line up by position. The wrapped selection may itself be a decorator,
 * so nesting combines recursively.
 */
package com.torterex.smarty.activity.loader.cloud;

import android.net.Uri;
import android.text.TextUtils;

import com.torterex.smarty.activity.loader.FilterMediaSelection;

import java.util.ArrayList;
import java.util.Arrays;

public class FilterMediaSelectionDecorator extends FilterMediaSelection
{
    private final FilterMediaSelection mDecorated;

    public FilterMediaSelectionDecorator(int filterType,
                                         Uri uri,
                                         String selection,
                                         String[] selectionArgs,
                                         FilterMediaSelection decorated)
    {
        super(filterType, uri, selection, selectionArgs);
        mDecorated = decorated;
    }

    @Override
    public String getSelection()
    {
        String selection = super.getSelection();
        String decoratedSelection = mDecorated.getSelection();

        // A null or empty wrapped clause leaves the own clause unchanged.
        if (!TextUtils.isEmpty(decoratedSelection))
        {
            selection = selection + " AND (" + decoratedSelection + ")";
        }
        
        return selection;
    }

    @Override
    public String[] getSelectionArgs()
    {
        String[] selectionArgs = super.getSelectionArgs();
        String[] decoratedArgs = mDecorated.getSelectionArgs();

        // If the wrapped args are null, the own args are returned. If the own args are null, the
        // wrapped array is returned as it is. Otherwise a new array joins them, for example {"7"}
        // and {"1"} give {"7", "1"}.
        if (decoratedArgs != null)
        {
            if (selectionArgs == null)
            {
                selectionArgs = decoratedArgs;
            }
            else
            {
                ArrayList<String> baseArray = new ArrayList<String>(Arrays.asList(selectionArgs));
                baseArray.addAll(Arrays.asList(decoratedArgs));
                selectionArgs = baseArray.toArray(new String[baseArray.size()]);
            }
        }

        return selectionArgs;
    }
}
