package com.torterex.smarty.activity.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.torterex.smarty.R;

/**
 * Text entry dialog whose OK button sends the trimmed text and request type to the target fragment
 * when one is set, otherwise to the activity. Either one must implement
 * AddDialogFragmentClickListener.
 */
public class AddDialogFragment extends DialogFragment {

    public interface AddDialogFragmentClickListener {
        void onAddClickListener(int requestType, String item);
    }

    /**
     * Without initial text, onCreateDialog falls back to "", so OK starts disabled until non-blank
     * text is typed.
     */
    public static AddDialogFragment newInstance(String title, String okBtnText, String cancelBtnText, int requestType) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("okBtn", okBtnText);
        args.putInt("requestType", requestType);
        args.putString("cancelBtn", cancelBtnText);

        AddDialogFragment dialog = new AddDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The added EditableText is populated to the Content of Dialog
     *
     * @param title to be used for a Dialog Fragment
     */
    public static AddDialogFragment newInstance(String title, String okBtnText, String cancelBtnText, int requestType, String editableText) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("okBtn", okBtnText);
        args.putInt("requestType", requestType);
        args.putString("cancelBtn", cancelBtnText);
        args.putString("edit_text", editableText);

        AddDialogFragment dialog = new AddDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * listens to the Cancel and Ok button event
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Bundle args = getArguments();
        String title = args.getString("title");
        String okBtn = args.getString("okBtn");
        String cancelBtn = args.getString("cancelBtn");
        final int requestType = args.getInt("requestType");
        // The "" default makes the first-show check compare the field against an empty string.
        final String editableText = args.getString("edit_text","");



        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(title);

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.f_dialog_add, null, false);
        final EditText collectionEditText = (EditText) dialogView.findViewById(R.id.item_added);
        
        /*if id passed as "editableText" has a value,
         * then this Text is populated on the content in the Dialog
         */
        //requests a soft keyboard to be displayed
        if (editableText != null && !editableText.trim().isEmpty()) {
            InputMethodManager imm = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(collectionEditText, InputMethodManager.SHOW_IMPLICIT);

            collectionEditText.setText(editableText);
            // Places the cursor after the prefilled text.
            collectionEditText.setSelection(editableText.length());

        }

        builder.setView(dialogView);
        builder.setPositiveButton(okBtn, null); //Set to null. We override the onclick later

        builder.setNegativeButton(cancelBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancel
                dialog.cancel();
            }
        });

        final AlertDialog created = builder.create();

        collectionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Once the field gains focus, the keyboard stays visible for the life of this
                    // window.
                    created.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        /**
         * Customized OK button handling:
         *
         * 1. Set the Positive button of the alert dialog to null
         * 2. Set OnShow Listener to manually turn off automatic dismissal
         * 3. Override OnClickListener()
         * 4. Fetch the input elements and perform actions based on that.
         * 5. Pass the input on the Interface as params to the target fragment or the Activity
         */

        created.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                // Buttons exist only after the dialog is shown, so they are wired up here.
                // Replacing the positive button's click listener bypasses the builder's automatic
                // dismissal.
                final Button positive = created.getButton(AlertDialog.BUTTON_POSITIVE);

                /**
                 * In case nothing is added or edited this button should be disabled
                 */
                if (TextUtils.equals(editableText,collectionEditText.getText().toString().trim())) {
                    positive.setEnabled(false);
                }
                collectionEditText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // After any edit, OK is enabled for any non-blank text, including a return
                        // to the original text.
                        positive.setEnabled(!s.toString().trim().isEmpty());
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void afterTextChanged(Editable s) {}

                });

                /**
                 * listen to OK button press which in this case is Create or Rename,
                 * the trimmed text is passed to the Callback Interface and the dialog is dismissed
                 */
                positive.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Only the trimmed current input is delivered.
                        String enteredText = collectionEditText.getText().toString().trim();

                        if (getTargetFragment() != null) {
                            ((AddDialogFragmentClickListener) getTargetFragment()).onAddClickListener(requestType, enteredText);
                        } else {
                            ((AddDialogFragmentClickListener) getActivity()).onAddClickListener(requestType, enteredText);
                        }
                        // Dismissal is explicit because the default button handler was replaced.
                        dismiss();
                    }
                });
            }
        });

        return created;

    }
}
