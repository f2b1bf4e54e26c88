/*
 * Puts a count-dependent warning in front of another menu action; the factory adds it when hasLrv
 * is false. actionHelper logs a "Pro Level Media" view and shows an alert whose body is the plural
 * resource chosen for mCount, so one item and several items can read differently. OK dismisses the
 * alert and reports true to the callback, and cancel dismisses it and reports false.
 */
package com.torterex.smarty.domain.applogic.mediaLibrary.menuAction;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.MenuItem;

import com.torterex.android.action.ChainActionDecorator;
import com.torterex.android.action.IMenuAction;
import com.torterex.android.action.MenuActionDecorator;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.activity.fragment.TextBlockAlertFragment;

public class NoLrvAction extends MenuActionDecorator {
    private final SmartyActivityBase mContext;
    private final int mCount;

    /**
     * With no onCancel supplied, null is passed to the decorator base as the cancel action.
     */
    public NoLrvAction(IMenuAction handler, int count, SmartyActivityBase context) {
        this(handler, null, count, context);
    }

    public NoLrvAction(IMenuAction handler, IMenuAction onCancel, int count, SmartyActivityBase context) {
        super(handler, onCancel);
        mCount = count;
        mContext = context;
    }

    @Override
    protected void actionHelper(MenuItem item, final ChainActionDecorator.BubbleActionCallback callback) {
        SmartyApp.getTracker().trackView("Pro Level Media");

        mContext.showDialog("no_lrv_action_warning", new SmartyActivityBase.DialogFactory() {
            @Override
            public DialogFragment createDialog() {
                // getQuantityString chooses the plural form from mCount by the locale's plural
                // rules; a count of 0 still selects a form under those rules.
                String msg = mContext.getResources().getQuantityString(R.plurals.prompt_no_lrv_copy, mCount);
                TextBlockAlertFragment alert = TextBlockAlertFragment.newInstance(mContext.getString(R.string.approll_alert_no_lrv_copy_title), msg, true);
                alert.setOnOkClick(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onComplete(true);
                    }
                });
                alert.setOnCancelClick(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onComplete(false);
                    }
                });
                return alert;
            }
        });
    }
}
