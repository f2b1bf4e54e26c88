/*
 * Models one camera setting or command: its options, current selection, and the values hidden by
 * active filters. Each SettingBlackList stores its excluded values here under its own id.
 * getOptions returns the options minus the union of those lists. Changes to the selection,
 * visibility or options reach ISettingObserver instances through the observer list inherited from
 * Observable. Visibility is recomputed only when checkVisibility is called.
 */
package com.torterex.wsdk.domain.camera.setting.model;

import android.text.TextUtils;
import android.util.SparseArray;

import com.torterex.wsdk.domain.camera.setting.ISettingObserver;

import java.util.ArrayList;
import java.util.List;

public class GoProSetting extends GpCommandBase
{
	private int mMinLength;
	private int mMaxLength;
	private String mValidationRegex;
	
	/**
	 * Keyed by SettingBlackList id; each list holds the option values that filter currently hides.
	 */
	private SparseArray<ArrayList<Integer>> mBlackList = new SparseArray<ArrayList<Integer>>();

	protected ArrayList<SettingOption> mOptions = new ArrayList<SettingOption>();
	protected String mKey = "";
    protected int mPrecedence;
    protected SettingOption mSelected;
    protected String mSelectedString;

    protected boolean mVisible = true;
    /**
     * Null means no override, so visibility is computed from the type and the options.
     */
    private Boolean mVisibilityOverride = null;
    
    // premade keys
	private static final String DELETE_LAST_FILE = "delete_last_file";
	private static final String DELETE_FILES = "delete_all_files";
	
    public GoProSetting(String key, String displayName, String operation, int precedence) {
    	mDisplayName = displayName;
    	mOperation = operation;
    	mPrecedence = precedence;
    	mKey = key;
    }

    /**
     * Observers are called synchronously, in the order they were registered, on the caller's
     * thread.
     */
    public void notifySelectedChanged()
    {
        for (ISettingObserver o : mObservers)
        {
            o.onSelectedValueChanged(mKey, mSelected);
        }
    }

    public void notifyVisibilityChanged()
    {
        for (ISettingObserver o : mObservers)
        {
            o.onEnabledChanged(mKey, mVisible);
        }
    }

    /**
     * Observers receive the filtered list, not the full mOptions.
     */
    public void notifyOptionsChanged()
    {
        List<SettingOption> availableOptions = getOptions();

        for (ISettingObserver o : mObservers)
        {
            o.onSettingOptionsChanged(mKey, availableOptions);
        }
    }

    public String getKey() 
	{
		return this.mKey;
	}

	public void setKey(String key) 
	{
		this.mKey = key;
	}

	public SettingOption getSelectedOption()
	{
		return mSelected;
	}

	/**
	 * A read-only setting with no options shows its free-text value; otherwise the selected
	 * option's translated name is shown. Both give "" when nothing is set.
	 */
	public String getSelectedName()
    {
    	if (this.mType == WidgetType.Readonly && this.mOptions.size() == 0) {
    		return mSelectedString == null ? "" : mSelectedString;
    	}
    	
    	return mSelected == null ? "" : mSelected.getDisplayName();
    }

    /**
     * Returns -1 when no option is selected.
     */
    public int getSelectedValue()
    {
        return mSelected == null ? -1 : mSelected.getValue();
    }

    /**
     * Only mSelectedString changes; mSelected is left alone, and observers are told only when the
     * text actually differs.
     */
    public void setSelectedValue(String newValue)
    {
    	if (!TextUtils.equals(mSelectedString, newValue)) {
    		mSelectedString = newValue;
    		notifySelectedChanged();
    	}
    }
    
    /**
     * A value that matches no option is ignored when options exist, so the previous selection
     * stays; for example, options 0 and 1 with input 5 leave it unchanged. With no options at all,
     * observers are still notified, with the unchanged mSelected.
     */
    public void setSelectedValue(int newValue)
    {
        if (mSelected != null && mSelected.getValue() == newValue) {
        	return;
        }

        SettingOption newSelectedValue = null;
        for (SettingOption option : mOptions) {
        	if (option.getValue() == newValue) {
        		newSelectedValue = option;
        		break;
        	}
        }

        if (newSelectedValue != null) {
        	setSelected(newSelectedValue);
        } else if (mOptions.isEmpty()) {
        	notifySelectedChanged();
        }
    }

    private void setSelected(SettingOption newValue) 
    {
    	// Compares references, so passing the object already selected sends no notification.
    	if (newValue != mSelected) {
    		mSelected = newValue;
    		notifySelectedChanged();
    	}
    }
    
    public int getPrecedence() {
    	return this.mPrecedence;
    }

    public void setPrecedence(int precedence) {
    	this.mPrecedence = precedence;
    }
	
    public boolean isVisible()
    {
        return mVisible;
    }

	/**
	 * Builds a new list on each call. For example, options 0, 1 and 2 with a blacklist of {1} give
	 * 0 and 2.
	 */
	public ArrayList<SettingOption> getOptions() 
    {
		ArrayList<SettingOption> finalOptions = new ArrayList<SettingOption>();
		ArrayList<Integer>blacklistValues = getOptionBlackList();
		for (SettingOption option : mOptions) {
			if (!blacklistValues.contains(option.getValue())) {
				finalOptions.add(option);
			}
		}

        return finalOptions;
    }

    /**
     * Searches all options, including ones that are currently blacklisted.
     */
    public SettingOption findOption(int value) 
    {
    	for (SettingOption option : mOptions) {
    		if (option.getValue() == value) return option;
    	}
    	
    	return null;
    }
    
    public void addOption(SettingOption option) {
    	this.mOptions.add(option);
    }
    
    public boolean isOptionless() {
    	return this.mOptions.size() == 0;
    }
    
    /**
     * Values hidden by more than one filter appear more than once; callers only use contains, so
     * that does no harm.
     */
    public ArrayList<Integer> getOptionBlackList() {
    	ArrayList<Integer> totalSum = new ArrayList<Integer>();
    	
    	for (int i = 0; i < this.mBlackList.size(); i++) {
    	   totalSum.addAll(this.mBlackList.valueAt(i));
    	}
    	
    	return totalSum;
    }
    
    /**
     * SparseArray.remove does nothing for an id that is not present.
     */
    public void removeFromBlackList(int id) {
    	this.mBlackList.remove(id);
    }
    
    public void setOptionBlackList(int id, ArrayList<Integer> blacklistValues) {
    	this.mBlackList.put(id, blacklistValues);
    }
    
    /**
     * Callers must run this after changing options, blacklists, type or override, because none of
     * those setters recompute visibility. For example, a Select setting whose options are all
     * blacklisted, with no override, becomes hidden.
     */
    public void checkVisibility()
    {
        boolean desiredVisibility;
        if (mVisibilityOverride != null) {
            desiredVisibility = mVisibilityOverride;
        } else {
            desiredVisibility = mType == WidgetType.Webview || getOptions().size() > 0 || isCommand();
        }

        if (desiredVisibility != mVisible) {
            mVisible = desiredVisibility;
            notifyVisibilityChanged();
        }
    }

	/**
	 * True for the three fixed operation names, or for an optionless setting whose type is Button,
	 * EditText, Readonly or Child.
	 */
	public boolean isCommand()
	{
		return TextUtils.equals(mOperation, DELETE_LAST_FILE) || TextUtils.equals(mOperation, DELETE_FILES) || TextUtils.equals(mOperation, "GPCAMERA_LOCATE_ID") || isOptionless() && (
				mType == WidgetType.Button || 
				mType == WidgetType.EditText || 
				mType == WidgetType.Readonly || 
				mType == WidgetType.Child);
	}

    /**
     * Takes effect only on the next checkVisibility call.
     */
    public void setVisibilityOverride(Boolean visibilityOverride) {
        mVisibilityOverride = visibilityOverride;
    }

    @Override
    public String toString()
    {
        return mDisplayName;
    }

	public int getMinLength() {
		return mMinLength;
	}

	public void setMinLength(int minLength) {
		this.mMinLength = minLength;
	}

	public int getMaxLength() {
		return mMaxLength;
	}

	public void setMaxLength(int maxLength) {
		this.mMaxLength = maxLength;
	}

	public String getValidationRegex() {
		return mValidationRegex;
	}

	public void setValidationRegex(String validationRegex) {
		this.mValidationRegex = validationRegex;
	}
}
