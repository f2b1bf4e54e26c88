package com.torterex.smarty.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.base.SmartyActivityBase;

/**
 * Creates a dialog to prompt user when an action may affect more than one file (a group),
 * but will only act on the current file. If the action should apply the same action to
 * all files in the group, prompt the user with an option to do so. Once this class checks the
 * current activity to see if it has implemented Callbacks, Upon clicking one of the
 * buttons, it will call the method that the activity should override onMultiFileClick.
 * It will supply this dialog's {@code mActionID} and whether or not "all in group" is checked.
 */
public class MultiFileDialogFragment extends DialogFragment {

    private static final String ARG_POSITIVE_TEXT = "positive_text";
    private static final String ARG_NEGATIVE_TEXT = "negative_text";
    private static final String ARG_ACTION_VERB = "action_verb";
    private static final String ARG_GROUP_COUNT = "group_count";
    private static final String ARG_PROMPT_CHECK_ALL = "prompt_check_all";
    private static final String ARG_ACTION_TYPE = "action_id";
    private static final String ARG_USE_CANCEL = "use_cancel";
    private static final String ARG_MESSAGE = "arg_message";

    public static final String DIALOG_TAG = "dialog_multi_file";

    /**
     * Default selection for the single/group choice: onStart re-applies it each time the dialog
     * starts.
     */
    private final int mDefaultGroupSelectionCheckedId = R.id.radio_single;

    /**
     * Values passed to RadioButtonCheckedListener in place of view ids, so listeners do not depend
     * on layout ids.
     */
    public static final int RADIO_BUTTON_SINGLE = 1;
    public static final int RADIO_BUTTON_GROUP = 2;
    private CharSequence mActionVerb;
    private int mGroupCount;
    private boolean mPromptCheckAll;
    private Callbacks mCallbacks;

    private RadioButtonCheckedListener mRadioButtonListener;

    private int mActionId;
    /**
     * Set false to hide negative button.
     */
    private boolean mUseCancel;

    public MultiFileDialogFragment() {
        // Empty Constructor
    }

    /**
     * Create an instance of the dialog that will prompt the user to perform an action on an image, a video, or all files in a group
     *
     * @param actionType      Used to store the type of action the user is performing. We want to have this undefined, because it will depend on the activity/fragment that uses this dialog.
     * @param actionVerb      the verb of the action being performed. Send text to be displayed
     * @param groupFileCount  the number of files that will be acted on if the "apply action to all in group" is checked
     * @param promptCheckAll  Set true if the user should be given the option to perform an action on a group of files
     * @param positiveText    String for positive action button. Null will use Ok.
     * @param negativeText    String for negative action button. Null will use Cancel.
     * @param useCancelButton if false do not add a negative button to the dialog
     */
    public static MultiFileDialogFragment newInstance(int actionType, CharSequence actionVerb, int groupFileCount, boolean promptCheckAll, CharSequence positiveText, CharSequence negativeText, boolean useCancelButton) {
        // A null message leaves ARG_MESSAGE unset, so no message line is shown.
        return newInstance(actionType, actionVerb, groupFileCount, promptCheckAll, null, positiveText, negativeText, useCancelButton);
    }

    public static MultiFileDialogFragment newInstance(int actionType, CharSequence actionVerb, int groupFileCount, boolean promptCheckAll, CharSequence message, CharSequence positiveText, CharSequence negativeText, boolean useCancelButton) {
        Bundle args = new Bundle();
        args.putInt(ARG_ACTION_TYPE, actionType);
        if (actionVerb != null) {
            args.putCharSequence(ARG_ACTION_VERB, actionVerb);
        }
        args.putInt(ARG_GROUP_COUNT, groupFileCount);
        args.putBoolean(ARG_PROMPT_CHECK_ALL, promptCheckAll);
        args.putBoolean(ARG_USE_CANCEL, useCancelButton);

        // Null values are never stored: an absent key is what makes onCreateDialog fall back to
        // its defaults. A stored null would show empty text instead of Ok or Cancel.
        if (message != null) {
            args.putCharSequence(ARG_MESSAGE, message);
        }

        if (positiveText != null) {
            args.putCharSequence(ARG_POSITIVE_TEXT, positiveText);
        }

        if (negativeText != null) {
            args.putCharSequence(ARG_NEGATIVE_TEXT, negativeText);
        }

        MultiFileDialogFragment result = new MultiFileDialogFragment();
        result.setArguments(args);
        return result;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Callbacks are optional. Without them, onCreateDialog adds no buttons at all.
        if (activity instanceof Callbacks) {
            mCallbacks = (Callbacks) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Initialize these first in case they don't come through as arguments
        mActionVerb = "";
        mGroupCount = 0;
        mPromptCheckAll = false;

        //Set defaults for text
        CharSequence positiveText, negativeText, message;
        positiveText = getString(android.R.string.ok);
        negativeText = getString(android.R.string.cancel);

        if (getArguments() != null) {
            mActionId = getArguments().getInt(ARG_ACTION_TYPE);
            // containsKey keeps the "" default when no verb was passed, so the title and radio
            // labels never start with "null".
            mActionVerb = getArguments().containsKey(ARG_ACTION_VERB) ? getArguments().getCharSequence(ARG_ACTION_VERB) : mActionVerb;
            mGroupCount = getArguments().getInt(ARG_GROUP_COUNT, 0);
            mPromptCheckAll = getArguments().getBoolean(ARG_PROMPT_CHECK_ALL);

            positiveText = getArguments().containsKey(ARG_POSITIVE_TEXT) ? getArguments().getCharSequence(ARG_POSITIVE_TEXT) : positiveText;
            negativeText = getArguments().containsKey(ARG_NEGATIVE_TEXT) ? getArguments().getCharSequence(ARG_NEGATIVE_TEXT) : negativeText;
            // Defaults to true when the key is missing, so the negative button is shown unless it
            // is turned off explicitly.
            mUseCancel = getArguments().getBoolean(ARG_USE_CANCEL, true);
            message = getArguments().containsKey(ARG_MESSAGE) ? getArguments().getCharSequence(ARG_MESSAGE) : null;
        } else {
            message = null;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(mActionVerb);

        // if the dialog content should offer the option to apply to all in group
        if (mPromptCheckAll && mGroupCount > 1) {
            View content = LayoutInflater.from(getActivity()).inflate(R.layout.include_copy_content, null, false);
            dialogBuilder.setView(content);
        }

        // Both buttons call into mCallbacks. With no Callbacks activity the dialog has no buttons
        // and can only be closed by cancelling it.
        if (mCallbacks != null) {
            dialogBuilder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The radio state is read before dismiss(), while the dialog's views are still
                    // there.
                    mCallbacks.onMultiFileClickPositive(mActionId, isAllInGroupChecked());
                    MultiFileDialogFragment.this.dismiss();
                }
            });

            if (mUseCancel) {
                dialogBuilder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCallbacks.onMultiFileClickNegative(mActionId, isAllInGroupChecked());
                        MultiFileDialogFragment.this.dismiss();
                    }
                });
            }
        }

        if (message != null) {
            dialogBuilder.setMessage(message);
        }

        return dialogBuilder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Must match the condition used when inflating. Otherwise findViewById returns null and
        // the calls below fail.
        if (mPromptCheckAll && mGroupCount > 1) {
            // The radio buttons only exist when the group option was inflated

            final RadioGroup radioGroupSelection = (RadioGroup) getDialog().findViewById(R.id.radio_group_selection);

            // The listener is only attached here. It must be set through setRadioButtonListener
            // before the dialog starts, or it is not wired until the next onStart.
            if (mRadioButtonListener != null) {
                radioGroupSelection.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        final AlertDialog dialog = (AlertDialog) getDialog();
                        switch (checkedId) {
                            case R.id.radio_single:
                                mRadioButtonListener.onRadioButtonChecked(RADIO_BUTTON_SINGLE, dialog);
                                break;
                            case R.id.radio_group:
                                mRadioButtonListener.onRadioButtonChecked(RADIO_BUTTON_GROUP, dialog);
                                break;
                        }
                    }
                });
            }

            // Example: mGroupCount 5 picks the plural form for 5 and also formats 5 into it,
            // prefixed by the verb and a space.
            final String singleFileOnlyText = mActionVerb + " " + getString(R.string.action_single_image);
            final String multiFileText = mActionVerb + " " + getResources().getQuantityString(R.plurals.action_all_images, mGroupCount, mGroupCount);

            RadioButton singleButton = (RadioButton) radioGroupSelection.findViewById(R.id.radio_single);
            singleButton.setText(singleFileOnlyText);
            RadioButton groupButton = (RadioButton) radioGroupSelection.findViewById(R.id.radio_group);
            groupButton.setText(multiFileText);

            // Runs on every start, so the choice goes back to single-file each time. Because the
            // listener is attached above, it hears this only when the checked button actually
            // changes.
            radioGroupSelection.check(mDefaultGroupSelectionCheckedId);
        }
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, the dialog's dismiss message would otherwise fire when the
        // view is torn down on a configuration change. That would remove the retained fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public void setRadioButtonListener(RadioButtonCheckedListener radioButtonListener) {
        mRadioButtonListener = radioButtonListener;
    }

    private boolean isAllInGroupChecked() {
        RadioGroup radioGroupSelection = (RadioGroup) getDialog().findViewById(R.id.radio_group_selection);
        // False whenever the group option was not inflated, so callers get "single file" by
        // default.
        return radioGroupSelection != null && radioGroupSelection.getCheckedRadioButtonId() == R.id.radio_group;
    }


    public interface RadioButtonCheckedListener {
        void onRadioButtonChecked(int radioCheckedId, AlertDialog dialog);
    }

    /**
     * Builds retained dialogs that always have a negative button. The message and custom button
     * texts come from separate constructors; texts left null fall back to Ok and Cancel.
     */
    public static class Factory implements SmartyActivityBase.DialogFactory {
        private final int mActionId;
        CharSequence mActionVerb;
        int mGroupCount;
        boolean mPromptCheckAll;
        CharSequence mMessage;
        CharSequence mPosText;
        CharSequence mNegText;

        public Factory(int actionId, CharSequence actionVerb, int groupCount, boolean promptCheckAll) {
            mActionId = actionId;
            mActionVerb = actionVerb;
            mGroupCount = groupCount;
            mPromptCheckAll = promptCheckAll;
        }

        public Factory(int actionId, CharSequence actionVerb, int groupCount, boolean promptCheckAll, CharSequence message) {
            this(actionId, actionVerb, groupCount, promptCheckAll);
            mMessage = message;
        }

        public Factory(int actionId, CharSequence actionVerb, int groupCount, boolean promptCheckAll, CharSequence posText, CharSequence negText) {
            this(actionId, actionVerb, groupCount, promptCheckAll);
            mPosText = posText;
            mNegText = negText;
        }

        @Override
        public DialogFragment createDialog() {
            MultiFileDialogFragment result = MultiFileDialogFragment.newInstance(mActionId, mActionVerb, mGroupCount, mPromptCheckAll, mMessage, mPosText, mNegText, true);
            // Retained so the dialog survives configuration changes. onDestroyView relies on this
            // flag.
            result.setRetainInstance(true);
            return result;
        }
    }

    /**
     * A callback interface that all activities containing the actions to apply to one or more files must implement.
     */
    public interface Callbacks {
        /**
         * Tells the activity that its corresponding action should be applied.
         *
         * @param actionId           id to mark which dialog is concluding. Sending same value as mActionId
         * @param allInGroupSelected Status of the prompt. If true, the user wants the action to be applied to all files in current group.
         */
        void onMultiFileClickPositive(int actionId, boolean allInGroupSelected);

        /**
         * Tells the activity that its corresponding action should be cancelled.
         *
         * @param actionId           id to mark which dialog is concluding. Sending same value as mActionId
         * @param allInGroupSelected Status of the prompt. If true, the user wants the action to be applied to all files in current group.
         */
        void onMultiFileClickNegative(int actionId, boolean allInGroupSelected);
    }
}
