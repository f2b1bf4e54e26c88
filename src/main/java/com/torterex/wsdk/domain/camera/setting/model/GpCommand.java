/*
 * A command model that adds a key to the type, label and operation it inherits from GpCommandBase;
 * its type accessors behave exactly like the base ones.
 */
package com.torterex.wsdk.domain.camera.setting.model;

public class GpCommand extends GpCommandBase
{
	private String mKey;
	
	public GpCommand(){
	}

	public String getKey() {
		return mKey;
	}

	public void setKey(String key) {
		this.mKey = key;
	}

	@Override
	public WidgetType getType() {
		return mType;
	}

	@Override
	public void setType(WidgetType type) {
		this.mType = type;
	}
}
