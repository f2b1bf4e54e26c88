package com.torterex.smarty.activity.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torterex.smarty.R;
import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.CameraFacade;
import com.torterex.wsdk.domain.camera.GoProCamera;

/**
 * An alert telling the state of the camera's SD card: photos and videos on it and what space is
 * left, or that the card is missing or in error.
 */
public class SdCardAlertFragment extends DialogFragment {
    private static final String ARG_CAMERA_GUID = "camera_guid";

    /**
     * The camera is kept by its guid in the arguments, so a recreated dialog finds it again.
     */
    public void setCamera(GoProCamera camera) {
        final Bundle args = new Bundle();
        args.putString(ARG_CAMERA_GUID, camera.getGuid());
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final GoProCamera camera = CameraCollection.getInstance().get(getArguments().getString(ARG_CAMERA_GUID));
        final CameraFacade facade = new CameraFacade(getActivity(), camera);
        final String message = getString(R.string.sd_card_status_message, facade.getPhotosOnCard(),
                facade.getVideosOnCard(), facade.getPhotosAvailableDetail(), facade.getVideosAvailable());
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sd_card_capacity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
