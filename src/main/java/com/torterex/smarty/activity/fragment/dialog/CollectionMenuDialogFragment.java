/*
 * Builds a menu dialog for one collection that shows its title, an optional cloud preview
 * thumbnail, and delete and edit options. newInstance packs the collection cloud id, the title and
 * a media id into the arguments, and onCreateDialog reads them back. Each option reports to the
 * target fragment's OnOptionMenuPressed callback and then dismisses the dialog, so the caller must
 * set a target fragment that implements that interface before showing it.
 */
package com.torterex.smarty.activity.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaLibraryCloudMediaDownloader;
import com.torterex.smarty.domain.network.PicassoCollection;
import com.squareup.picasso.Picasso;

public class CollectionMenuDialogFragment extends DialogFragment {

    /**
     * Passed as optionId so that a single callback can tell delete from edit.
     */
    public static final int COLLECTION_MENU_DELETE = 0;
    public static final int COLLECTION_MENU_EDIT = 1;

    public interface OnOptionMenuPressed {
        void onMenuOptionPressed(int optionId, long collectionCloudId, String title);
    }

    public static CollectionMenuDialogFragment newInstance(long collectionCloudId, String title, long cloudMediaId) {
        Bundle args = new Bundle();
        CollectionMenuDialogFragment dialog = new CollectionMenuDialogFragment();
        args.putLong("collection", collectionCloudId);
        args.putString("title", title);
        // The media id is stored under the "imageUrl" key, and onCreateDialog reads it back under
        // the same key.
        args.putLong("imageUrl", cloudMediaId);

        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        final long collectionCloudId = getArguments().getLong("collection");
        final String title = getArguments().getString("title");
        // Falls back to -1 when the key is missing; that value, 0 or any other non-positive value
        // skips the thumbnail load below.
        final long cloudMediaId = getArguments().getLong("imageUrl",-1);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.f_dialog_collection_menu,
                null);
        TextView titleTextView = (TextView) dialogView.findViewById(R.id.dialog_title);
        titleTextView.setText(title);

        Picasso picasso = PicassoCollection.getInstance().getCloudPicasso();

        // Only load a preview thumbnail when a valid cloud media id was given
        if (cloudMediaId > 0) {
            // Loads the preview URI for the media id, passing 0 for both size arguments, and shows
            // the default_grid placeholder until the image arrives.
            picasso.load(MediaLibraryCloudMediaDownloader.createPreviewImageUri(cloudMediaId, 0, 0))
                    .placeholder(R.drawable.default_grid)
                    .into(((ImageView) dialogView.findViewById(R.id.dialog_title_thumb)));
        }


        View deleteMenuOption = dialogView.findViewById(R.id.collection_menu_delete);
        deleteMenuOption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((OnOptionMenuPressed) getTargetFragment()).onMenuOptionPressed(COLLECTION_MENU_DELETE,
                        collectionCloudId, title);
                // Dismisses only after the callback has received the choice.
                dismiss();
            }
        });

        View editMenuOption = dialogView.findViewById(R.id.collection_menu_edit);
        editMenuOption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((OnOptionMenuPressed) getTargetFragment()).onMenuOptionPressed(COLLECTION_MENU_EDIT,
                        collectionCloudId, title);
                dismiss();
            }
        });

        builder.setView(dialogView);
        return builder.create();
    }
}
