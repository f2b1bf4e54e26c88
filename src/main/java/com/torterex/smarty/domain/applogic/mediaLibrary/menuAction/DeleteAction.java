/*
 * Shows the shared multi-file dialog for a delete. The dialog is titled with the delete string and
 * receives the item id, the file count and the group flag.
 */
package com.torterex.smarty.domain.applogic.mediaLibrary.menuAction;

import android.view.MenuItem;

import com.torterex.android.action.IMenuAction;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.activity.fragment.MultiFileDialogFragment;

public class DeleteAction implements IMenuAction {
    private final SmartyActivityBase mContext;
    private final int mCount;
    private final boolean mIsGroupType;

    /**
     * The shouldPromptForGroup argument becomes the group-type flag that the dialog receives.
     */
    public DeleteAction(SmartyActivityBase context, int count, boolean shouldPromptForGroup) {
        mContext = context;
        mCount = count;
        mIsGroupType = shouldPromptForGroup;
    }

    @Override
    public void doAction(MenuItem item) {
        mContext.showDialog("dialog_multi_file", new MultiFileDialogFragment.Factory(
                item.getItemId(), mContext.getString(R.string.action_delete), mCount, mIsGroupType));
    }
}
