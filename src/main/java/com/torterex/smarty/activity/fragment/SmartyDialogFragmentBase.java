package com.torterex.smarty.activity.fragment;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

/**
 * Base of the app's alert dialogs: holds the listener that the OK button hands its click to.
 * The listener is a plain field, so a recreated dialog has none until its owner sets it again.
 */
public class SmartyDialogFragmentBase extends DialogFragment {

    protected DialogInterface.OnClickListener mOnOkClick;

    public void setOnOkClick(DialogInterface.OnClickListener onOkClick) {
        mOnOkClick = onOkClick;
    }
}
