/*
 * Wraps another SelectionParameters so that its own selection and args come first and the wrapped
 * ones are appended, letting query filters be stacked. getSelection gives "own AND (base)" only
 * when the base selection is non-empty; for example, "a=?" over "b=?" gives "a=? AND (b=?)".
 * getSelectionArgs concatenates own then base args, which matches the placeholder order.
 */
package com.torterex.smarty.domain.applogic.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class SelectionParamDecorator extends SelectionParameters {
    private final SelectionParameters mDecorated;

    public SelectionParamDecorator(String selection, String[] selectionArgs, SelectionParameters decorated) {
        super(selection, selectionArgs);
        mDecorated = decorated;
    }

    @Override
    public String getSelection() {
        String decoratedSelection = super.getSelection();
        String baseSelection = mDecorated.getSelection();

        if (!TextUtils.isEmpty(baseSelection)) {
            decoratedSelection += " AND (" + baseSelection + ")";
        }

        return decoratedSelection;
    }

    @Override
    public String[] getSelectionArgs() {
        String[] decoratedSelectionArgs = super.getSelectionArgs();
        String[] baseSelectionArgs = mDecorated.getSelectionArgs();

        // When either side is null, the other array is returned unmerged. When both are present, a
        // new array is built with the own args first.
        if (baseSelectionArgs != null) {
            if (decoratedSelectionArgs == null) {
                decoratedSelectionArgs = baseSelectionArgs;
            } else {
                ArrayList<String> merged = new ArrayList<>(Arrays.asList(decoratedSelectionArgs));
                merged.addAll(Arrays.asList(baseSelectionArgs));

                decoratedSelectionArgs = merged.toArray(new String[merged.size()]);
            }
        }

        return decoratedSelectionArgs;
    }
}
