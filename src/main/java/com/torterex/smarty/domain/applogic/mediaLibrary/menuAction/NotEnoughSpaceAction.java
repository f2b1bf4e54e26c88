/*
 * Tells the user there is not enough space on the device and does not let the wrapped action go
 * on. actionHelper logs a "Low Space" view and shows an alert whose body includes the device
 * model. The alert's only handler, OK, dismisses it and reports false, so unlike the other
 * warnings it has no path that reports true.
 */
package com.torterex.smarty.domain.applogic.mediaLibrary.menuAction;

import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.view.MenuItem;

import com.torterex.android.action.ChainActionDecorator;
import com.torterex.android.action.IMenuAction;
import com.torterex.android.action.MenuActionDecorator;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.activity.fragment.TextBlockAlertFragment;

public class NotEnoughSpaceAction extends MenuActionDecorator {
    private final SmartyActivityBase mContext;

    public NotEnoughSpaceAction(IMenuAction nextAction, IMenuAction onCancel, SmartyActivityBase context) {
        super(nextAction, onCancel);
        mContext = context;
    }

    @Override
    protected void actionHelper(MenuItem item, final ChainActionDecorator.BubbleActionCallback callback) {
        SmartyApp.getTracker().trackView("Low Space");

        mContext.showDialog("alert_not_enough_space", new SmartyActivityBase.DialogFactory() {
            @Override
            public DialogFragment createDialog() {
                TextBlockAlertFragment result = TextBlockAlertFragment.newInstance(mContext.getString(R.string.approll_alert_no_space_title),
                        String.format(mContext.getString(R.string.approll_alert_no_space_body), Build.MODEL));

                result.setOnOkClick(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Reports false even on OK, so the chain stops here; the factory gives
                        // this warning a cancel action only when a single item is being copied.
                        callback.onComplete(false);
                    }
                });
                return result;
            }
        });
    }
}
