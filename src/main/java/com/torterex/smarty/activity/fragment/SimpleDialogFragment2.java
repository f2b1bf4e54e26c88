/*
 * Collects an OK/cancel alert's title, message, button texts and an input bundle into one
 * arguments Bundle through Builder, then reads them back in onCreateDialog each time the dialog is
 * created. Each button click looks up the current host activity, casts it to
 * SimpleDialogFragmentListener, and passes on the button's which value with the same input bundle.
 */
package com.torterex.smarty.activity.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * An alert with OK and cancel buttons, built with a Builder. Button clicks go to the host activity,
 * which must implement SimpleDialogFragmentListener, together with the input bundle given to the
 * builder (an empty bundle when none was given).
 */
public class SimpleDialogFragment2 extends DialogFragment {
    /**
     * The Builder writes and onCreateDialog reads under these keys; a key that was never set reads
     * back as null.
     */
    private static final String ARG_TITLE = "arg_title";
    private static final String ARG_MESSAGE = "arg_message";
    private static final String ARG_OK_TEXT = "arg_ok_text";
    private static final String ARG_CANCEL_TEXT = "arg_cancel_text";
    private static final String ARG_INPUT = "arg_input";

    public interface SimpleDialogFragmentListener {
        /**
         * which is the value the AlertDialog reports for the clicked button; params is the
         * builder's input, or a fresh empty Bundle.
         */
        void onSimpleDialogOkClick(int which, Bundle params);

        void onSimpleDialogCancelClick(int which, Bundle params);
    }

    /**
     * Everything goes into the fragment arguments, so a recreated dialog keeps its texts and input.
     */
    public static class Builder {
        /**
         * Each setter overwrites its own key, so when a setter is called twice the later value is
         * kept.
         */
        private final Bundle mArgs = new Bundle();

        public Builder setTitle(String title) {
            mArgs.putString(ARG_TITLE, title);
            return this;
        }

        public Builder setMessage(String message) {
            mArgs.putString(ARG_MESSAGE, message);
            return this;
        }

        public Builder setOkBtnText(String okBtnText) {
            mArgs.putString(ARG_OK_TEXT, okBtnText);
            return this;
        }

        public Builder setCancelBtnText(String cancelBtnText) {
            mArgs.putString(ARG_CANCEL_TEXT, cancelBtnText);
            return this;
        }

        /**
         * A null input is stored as given; onCreateDialog swaps it for an empty Bundle.
         */
        public Builder setInput(Bundle input) {
            mArgs.putBundle(ARG_INPUT, input);
            return this;
        }

        /**
         * Returns a fragment with its arguments attached but not shown; the caller shows it.
         */
        public DialogFragment build() {
            SimpleDialogFragment2 result = new SimpleDialogFragment2();
            result.setArguments(mArgs);
            return result;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // The input is fetched once per dialog creation and both listeners close over it, so the
        // OK and cancel callbacks get the same instance.
        final Bundle input = args.getBundle(ARG_INPUT) == null ? new Bundle() : args.getBundle(ARG_INPUT);
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(args.getString(ARG_OK_TEXT), new DialogInterface.OnClickListener() {
                    // getActivity() runs when the button is clicked, not when the dialog is built,
                    // so the activity attached at that moment gets the call; a host that does not
                    // implement the listener throws ClassCastException here.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((SimpleDialogFragmentListener) getActivity()).onSimpleDialogOkClick(which, input);
                    }
                })
                .setNegativeButton(args.getString(ARG_CANCEL_TEXT), new DialogInterface.OnClickListener() {
                    // Cancel follows the same path as OK, calling onSimpleDialogCancelClick with
                    // the negative button's which value.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((SimpleDialogFragmentListener) getActivity()).onSimpleDialogCancelClick(which, input);
                    }
                })
                .create();
    }
}
