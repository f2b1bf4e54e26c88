/*
 * Maps the widget type names used in the settings JSON to constants. The lookup ignores case, and
 * a null or unmatched name becomes Unknown.
 */
package com.torterex.wsdk.domain.camera.setting.model;

public enum WidgetType
{
	Unknown ("unknown"),

	Empty ("empty"),
	Webview ("webview"),
	EditText ("text"),
	Button ("button"),
	Readonly("readonly"),
	Child("child"),
	
	Select ("select"),
	Slider ("slider"),
	Toggle ("toggle");

	private final String mName;

	private WidgetType(String name)
	{
		mName = name;
	}

	/**
	 * Scans in declaration order, so for example "TEXT" gives EditText and "foo" gives Unknown.
	 */
	public static WidgetType valueOfName(String type) 
	{
		if (type == null) return Unknown;

		for (WidgetType element : values()) 
		{
			if (element.mName.equalsIgnoreCase(type)) 
			{
				return element;
			}
		}

		return Unknown;
	}

	/**
	 * Returns the JSON name, such as "text", rather than the constant name EditText.
	 */
	@Override
	public String toString()
	{
		return mName;
	}
}
