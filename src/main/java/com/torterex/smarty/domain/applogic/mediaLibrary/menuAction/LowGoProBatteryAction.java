/*
 * Puts a low camera battery warning in front of another menu action; the factory uses it in both
 * the copy-resolution chain and the delete chain. actionHelper logs a "Low Camera Battery" view
 * and shows an alert with a fixed title and body under its own dialog tag. Each button dismisses
 * the alert and then reports to the callback: true for OK and false for cancel.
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

public class LowGoProBatteryAction extends MenuActionDecorator {
    private final SmartyActivityBase mContext;

    /**
     * nextAction is the guarded action, and onCancel is handed unchanged to the decorator base
     * alongside it; the factory passes both straight through.
     */
    public LowGoProBatteryAction(IMenuAction nextAction, IMenuAction onCancel, SmartyActivityBase context) {
        super(nextAction, onCancel);
        mContext = context;
    }

    @Override
    protected void actionHelper(MenuItem item, final ChainActionDecorator.BubbleActionCallback callback) {
        SmartyApp.getTracker().trackView("Low Camera Battery");
        mContext.showDialog("alert_low_gopro_battery_warning",
                new SmartyActivityBase.DialogFactory() {
                    @Override
                    public DialogFragment createDialog() {
                        TextBlockAlertFragment alert = TextBlockAlertFragment.newInstance(
                                mContext.getString(R.string.approll_alert_low_gopro_battery_title),
                                mContext.getString(R.string.approll_alert_low_gopro_battery_body), true);
                        alert.setOnOkClick(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The alert is closed before the callback runs, so whatever the
                                // callback starts next does not appear under it.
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
