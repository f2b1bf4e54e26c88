/*
 * Shared base for settings and commands. It holds the widget type, which defaults to Select, the
 * raw display name and the operation. It also carries the ISettingObserver list through Android's
 * Observable, which subclasses use to send change notifications.
 */
package com.torterex.wsdk.domain.camera.setting.model;

import android.database.Observable;

import com.torterex.wsdk.domain.camera.TranslateHelper;
import com.torterex.wsdk.domain.camera.setting.ISettingObserver;

public class GpCommandBase extends Observable<ISettingObserver>
{
    protected WidgetType mType = WidgetType.Select;
    protected String mDisplayName;
    protected String mOperation;

    public WidgetType getType() {
    	return mType;
    }
    
    public void setType(WidgetType type){
    	mType = type;
    }

	/**
	 * The raw name is stored, and the TranslateHelper singleton translates it on every read.
	 */
	public String getDisplayName() {
		return TranslateHelper.getInstance().translate(this.mDisplayName);
	}

	public void setDisplayName(String displayName) {
		this.mDisplayName = displayName;
	}
	
	public String getOperation() {
		return mOperation;
	}

	public void setOperation(String operation) {
		this.mOperation = operation;
	}     
}
