/*
 * Shares a media URI immediately with an ACTION_SEND intent and skips all of its parent's gate
 * handling. Every other override is empty, and the parent's no-argument constructor leaves no
 * observable tasks or wait action set up.
 */
package com.torterex.smarty.activity.fragment.video;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torterex.smarty.service.ICameraConnectedGate;

public class LocalShareDelegate extends DisconnectOnShareDelegate {

    /**
     * Keeps its own activity reference because the parent's field is private and never set here;
     * setActivity must run before onShareClick.
     */
    private Activity mActivity;

    @Override
    public void onShareClick(Uri uri, String mimeType) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(mimeType);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        mActivity.startActivity(shareIntent);

    }

    @Override
    public void onSaveInstance(Bundle bundle) {

    }

    @Override
    public void onRestoreInstance(Bundle bundle) {

    }

    @Override
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void setGateService(ICameraConnectedGate gateService) {

    }

    @Override
    public void onSimpleDialogOkClick(int requestCode, Bundle parameters) {

    }

    @Override
    public void onSimpleDialogCancelClick(int requestCode, Bundle parameters) {

    }
}
