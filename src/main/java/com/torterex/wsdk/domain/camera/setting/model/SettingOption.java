/*
 * One selectable value of a setting: the raw display name, an integer value, and the owning
 * operation, with a type and precedence. Equality and hashing use only the operation and the
 * value, so options with different labels but the same operation and value count as the same. The
 * display name is translated when read, while toString returns the raw name.
 */
package com.torterex.wsdk.domain.camera.setting.model;

import com.torterex.wsdk.domain.camera.TranslateHelper;
import com.torterex.wsdk.domain.contract.IPickerOption;

public class SettingOption implements IPickerOption
{

    private String mDisplayName;
    private int mValue;
    private WidgetType mType;
    private int mPrecedence;
    private String mOperation;
    
    /**
     * -1 is the same value GoProSetting.getSelectedValue reports when nothing is selected.
     */
    public SettingOption()
    {
        this("", -1);
    }

    public SettingOption(String displayName, int value)
    {
        this(displayName, value, null);
    }

    public SettingOption(String displayName, int value, String operation)
    {
        mDisplayName = displayName;
        mValue = value;
        mOperation = operation;
        // Every constructor sets the type to Select.
        mType = WidgetType.Select;
    }

    public String getDisplayName()
    {
		return TranslateHelper.getInstance().translate(this.mDisplayName);
    }

    public void setDisplayName(String name)
    {
        mDisplayName = name;
    }

    @Override
    public int getValue()
    {
        return mValue;
    }

	public void setValue(int value) {
		this.mValue = value;
	}

	public WidgetType getType() {
		return mType;
	}

	public void setType(WidgetType type) {
		this.mType = type;
	}
    
    public int getPrecedence() {
    	return mPrecedence;
    }

    public void setPrecedence(int precedence) {
    	this.mPrecedence = precedence;
    }
    
    public String getOperation() {
		return mOperation;
	}

	public void setOperation(String operation) {
		this.mOperation = operation;
	}

    @Override
    public String toString()
    {
        return mDisplayName;
    }
    
    /**
     * Matches equals by using the operation and value only. For example, a null operation with
     * value 3 gives 31 * (31 * 1 + 0) + 3 = 964.
     */
    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mOperation == null) ? 0 : mOperation.hashCode());
		result = prime * result + mValue;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so an instance of a subclass never equals a plain
		// SettingOption.
		if (getClass() != obj.getClass())
			return false;
		SettingOption other = (SettingOption) obj;
		if (mOperation == null) {
			if (other.mOperation != null)
				return false;
		} else if (!mOperation.equals(other.mOperation))
			return false;
		if (mValue != other.mValue)
			return false;
		return true;
	}
}
