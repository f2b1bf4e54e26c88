/*
 * Puts a low phone battery warning in front of another menu action. actionHelper logs a "Low
 * Device Battery" view and then shows an alert. The alert's body is built from the device model,
 * the current battery level and the menu item's title. OK reports true to the callback supplied by
 * the decorator base, and cancel reports false. The wrapped action and the cancel action go to
 * that base through the constructor.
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
import com.torterex.smarty.domain.applogic.mediaLibrary.LowBatteryHelper;

public class LowDeviceBatteryAction extends MenuActionDecorator {
    private final SmartyActivityBase mContext;

    public LowDeviceBatteryAction(IMenuAction handler, IMenuAction onCancel, SmartyActivityBase context) {
        super(handler, onCancel);
        mContext = context;
    }

    @Override
    protected void actionHelper(final MenuItem item, final ChainActionDecorator.BubbleActionCallback callback) {
        SmartyApp.getTracker().trackView("Low Device Battery");
        mContext.showDialog("low_battery_action_alert", new SmartyActivityBase.DialogFactory() {
            @Override
            public DialogFragment createDialog() {
                // The battery level is read inside the factory, so it reflects the moment the
                // dialog is built, not the moment the action was made.
                String msg = String.format(mContext.getString(R.string.approll_alert_low_battery_action_fail_body), Build.MODEL,
                        LowBatteryHelper.getCurrentBatteryLevel(mContext), item.getTitle());
                TextBlockAlertFragment alert = TextBlockAlertFragment.newInstance(mContext.getString(R.string.approll_alert_low_battery_title), msg, true);
                alert.setOnOkClick(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The OK handler reports true without dismissing the dialog itself, while
                        // the cancel handler below dismisses before it reports.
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
