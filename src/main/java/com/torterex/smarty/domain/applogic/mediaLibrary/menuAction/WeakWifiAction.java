/*
 * Warns that the Wi-Fi signal is weak before letting another menu action go on. Unlike the other
 * warnings it logs no tracker view; it only shows a fixed alert. Each button dismisses the alert
 * and then reports to the callback: true for OK and false for cancel. The factory adds it only to
 * the resolution chain, where it is the outermost wrapper.
 */
package com.torterex.smarty.domain.applogic.mediaLibrary.menuAction;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.MenuItem;

import com.torterex.android.action.ChainActionDecorator;
import com.torterex.android.action.IMenuAction;
import com.torterex.android.action.MenuActionDecorator;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.activity.fragment.TextBlockAlertFragment;

public class WeakWifiAction
		extends MenuActionDecorator {
	private final SmartyActivityBase mContext;

	public WeakWifiAction(IMenuAction handler, IMenuAction onCancel, SmartyActivityBase context) {
		super(handler, onCancel);
		mContext = context;
	}

	@Override
	protected void actionHelper(MenuItem item, final ChainActionDecorator.BubbleActionCallback callback) {
		// The tag "weak_wifi_action_warning" identifies this dialog to the activity's showDialog.
		mContext.showDialog("weak_wifi_action_warning", new SmartyActivityBase.DialogFactory() {
			@Override
			public DialogFragment createDialog() {
				TextBlockAlertFragment alert = TextBlockAlertFragment.newInstance(
						mContext.getString(R.string.alert_low_wifi_signal_title),
						mContext.getString(R.string.alert_low_wifi_signal_body), true);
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
