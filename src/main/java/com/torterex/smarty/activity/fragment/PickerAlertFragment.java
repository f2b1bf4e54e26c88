/*
 * Shows a single-choice list dialog over options of type TOption, built from fields that callers
 * set through the setters before the dialog is created. Each option's label comes from the
 * strategy, and the option whose getValue matches the selected value starts checked. Tapping an
 * item hands that option to the listener, if there is one, and closes the dialog; Cancel only
 * closes it.
 */
package com.torterex.smarty.activity.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torterex.wsdk.domain.contract.IPickerOption;

import java.util.ArrayList;

/**
 * Shows an AlertFragment with a list of single-select options
 */
public class PickerAlertFragment<TOption extends IPickerOption> extends DialogFragment {

    private ArrayList<TOption> mOptions;
    private String mTitle;
    private int mSelectedValue;
    private OptionItemStrategy<TOption> mOptionStrategy;
    private OnOptionSelectedListener<TOption> mOnOptionSelected;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // With no options set, the plain base DialogFragment dialog is returned, with no list or
        // buttons.
        if (mOptions == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        ArrayList<String> displayNames = new ArrayList<String>();
        // Stays -1 when no option's value matches, which leaves every list item unchecked; if
        // several options match, the last one wins because the loop keeps overwriting it.
        int checkedItemPos = -1;
        for (int i = 0; i < mOptions.size(); i++) {
            TOption option = mOptions.get(i);
            // Labels are added in list order, so index i of the shown list maps straight back to
            // mOptions.get(i).
            displayNames.add(mOptionStrategy.getDisplayName(option));
            if (mSelectedValue == option.getValue()) {
                checkedItemPos = i;
            }
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(mTitle)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setSingleChoiceItems(displayNames.toArray(new String[displayNames.size()]), checkedItemPos, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mOnOptionSelected != null) {
                            // which is the tapped item's position, looked up in the same list that
                            // produced the labels, so the listener gets the whole option rather
                            // than only its value.
                            mOnOptionSelected.onOptionSelected(mOptions.get(which));
                        }
                        dialog.dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message keeps the view teardown from
        // sending a dismissal for the dialog.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public int getSelectedValue() {
        return mSelectedValue;
    }

    public void setSelectedValue(int selectedValue) {
        this.mSelectedValue = selectedValue;
    }

    public ArrayList<TOption> getOptions() {
        return mOptions;
    }

    public void setOptions(ArrayList<TOption> options) {
        this.mOptions = options;
    }

    public OptionItemStrategy<TOption> getOptionStrategy() {
        return mOptionStrategy;
    }

    public void setOptionStrategy(OptionItemStrategy<TOption> strategy) {
        this.mOptionStrategy = strategy;
    }

    public OnOptionSelectedListener<TOption> getOnOptionSelected() {
        return mOnOptionSelected;
    }

    public void setOnOptionSelected(OnOptionSelectedListener<TOption> onOptionSelected) {
        this.mOnOptionSelected = onOptionSelected;
    }

    /**
     * This is a strategy used by the picker fragment to decide what to display in the picker options.
     */
    public interface OptionItemStrategy<TOption> {
        /**
         * Returns the text shown for one option in the list.
         */
        String getDisplayName(TOption option);
    }

    public interface OnOptionSelectedListener<TValue> {
        void onOptionSelected(TValue value);
    }
}
