/*
 * Ties sharing a media URI to leaving the camera connection gate. onShareClick queues a completion
 * callback on a MultiSubjectObservable whose two tasks are marked complete by setActivity and
 * setGateService. The callback exits the gate once, starts an ACTION_SEND intent and unregisters
 * itself. The exited flag and the SSID survive recreation through onSaveInstance and
 * onRestoreInstance, and onBackPressed reports through the wait action whether the caller must
 * wait. Confirming the dialog re-enters the gate in manual mode for that SSID.
 */
package com.torterex.smarty.activity.fragment.video;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torterex.common.MultiSubjectObservable;
import com.torterex.common.contract.ICompletable;
import com.torterex.smarty.activity.fragment.SimpleDialogFragment2;
import com.torterex.smarty.service.ICameraConnectedGate;
import com.torterex.wsdk.domain.contract.IAction;

public class DisconnectOnShareDelegate implements SimpleDialogFragment2.SimpleDialogFragmentListener {

    private static final String SUBJECT_TASK_CONTEXT_SET = "sharedelegate_context_set";
    private static final String SUBJECT_TASK_GATE_SET = "sharedelegate_gate_set";
    private static final String ARG_SHARE_CLICKED = "share_clicked";
    private static final String ARG_SSID = "arg_ssid";

    private Activity mActivity;
    private ICameraConnectedGate mGateService;
    private final IAction<Boolean> mNeedToWaitAction;
    private boolean mExitedGate = false;
    private String mCurrentSsid;
    private final MultiSubjectObservable mSubjectObservable = new MultiSubjectObservable(true);

    /**
     * Registers no observable tasks and leaves the wait action null, so it suits only subclasses
     * that override every method relying on them.
     */
    protected DisconnectOnShareDelegate() {
        mNeedToWaitAction = null;
    };

    public DisconnectOnShareDelegate(String currentSsid, IAction<Boolean> onNeedToWaitAction) {
        mSubjectObservable.registerTask(SUBJECT_TASK_CONTEXT_SET);
        mSubjectObservable.registerTask(SUBJECT_TASK_GATE_SET);
        mCurrentSsid = currentSsid;
        mNeedToWaitAction = onNeedToWaitAction;
    }

    public void onShareClick(final Uri uri, final String mimeType) {
        if (uri != null) {
            // runs once both the activity and the gate service have been set
            mSubjectObservable.register(new ICompletable() {
                @Override
                public void onComplete() {

                    // The flag stops a second share from exiting the gate again, and it is
                    // restored from the bundle so a recreated delegate does not exit twice either.
                    if (!mExitedGate) {
                        mGateService.onExitGate();
                        mExitedGate = true;
                    }
                    final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType(mimeType);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    mActivity.startActivity(shareIntent);
                    // Removes this share's callback from the observable once the intent has been
                    // started.
                    mSubjectObservable.unregister(this);
                }
            });
        }
    }

    public void onSaveInstance(Bundle bundle) {
        // The key says share_clicked, but the value stored is whether the gate was exited.
        bundle.putBoolean(ARG_SHARE_CLICKED, mExitedGate);
        bundle.putString(ARG_SSID, mCurrentSsid);
    }

    public void onRestoreInstance(Bundle bundle) {
        if (bundle != null) {
            mExitedGate = bundle.getBoolean(ARG_SHARE_CLICKED, false);
            // When the key is absent, the SSID given to the constructor is kept.
            mCurrentSsid = bundle.getString(ARG_SSID, mCurrentSsid);
        }
    }

    public void onBackPressed() {
        // The caller is told to wait only when a gate service is set and a share has already
        // exited the gate; in every other case false is passed.
        if (mGateService != null && mExitedGate) {
            mNeedToWaitAction.execute(true);
        } else {
            mNeedToWaitAction.execute(false);
        }
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
        // Marks the context task complete, which can let a pending share run.
        mSubjectObservable.taskCompleted(SUBJECT_TASK_CONTEXT_SET);
    }

    public void setGateService(ICameraConnectedGate gateService) {
        mGateService = gateService;
        mSubjectObservable.taskCompleted(SUBJECT_TASK_GATE_SET);
    }

    @Override
    public void onSimpleDialogOkClick(int requestCode, Bundle parameters) {
        // mGateService must already be set, or this throws NullPointerException. Entering comes
        // before the mode change so the manual mode applies to the re-entered gate for
        // mCurrentSsid.
        mGateService.onEnterGate(true);
        mGateService.setConnectionMode(ICameraConnectedGate.CameraConnectionMode.Manual, mCurrentSsid);
    }

    @Override
    public void onSimpleDialogCancelClick(int requestCode, Bundle parameters) {
        // nothing to do
    }
}
