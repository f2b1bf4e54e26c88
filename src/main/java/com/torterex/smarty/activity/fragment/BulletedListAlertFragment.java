/*
 * Shows a dialog with an optional title, a bulleted list of strings and an OK button that
 * dismisses it. newInstance packs the title and items into the arguments. onCreateDialog reads
 * them back, inflates one row view per item through an ArrayAdapter, and adds each row straight
 * into a TableLayout inside the dialog's view.
 */
package com.torterex.smarty.activity.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TableLayout;

import com.torterex.smarty.R;

/**
 * User interface fragment for displaying to the user list of bulleted text
 * items.
 *
 */
public class BulletedListAlertFragment extends DialogFragment {
    private static final String ARGS_ITEMS = "args_list_items";
    private static final String ARGS_TITLE = "args_title";
    private TableLayout mTable;

    public static BulletedListAlertFragment newInstance(String title, String[] listItems) {
        BulletedListAlertFragment frag = new BulletedListAlertFragment();

        Bundle args = new Bundle();
        args.putString(ARGS_TITLE, title);
        args.putStringArray(ARGS_ITEMS, listItems);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.f_dialog_list_bullet, null, false);
        mTable = (TableLayout) view.findViewById(R.id.table_list);
        // An empty array produces a dialog with no rows.
        String[] items = getArguments().getStringArray(ARGS_ITEMS);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.listitem_bulleted_text, R.id.txt_bulleted_item, items);
        // The adapter only inflates and fills the rows. Passing a null convertView makes each call
        // inflate a fresh row, and every row is added to the table at once.
        for (int i = 0; i < adapter.getCount(); i++) {
            mTable.addView(adapter.getView(i, null, mTable));
        }

        AlertDialog alert = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        String title = getArguments().getString(ARGS_TITLE);
        // A null or empty title leaves the dialog without a title.
        if (!TextUtils.isEmpty(title)) {
            alert.setTitle(title);
        }

        return alert;
    }
}
