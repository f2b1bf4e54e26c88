/*
 * Maps integer SD card status codes to constants; fromValue scans values() in declaration order
 * for the matching code.
 */
package com.torterex.wsdk.domain.camera.constants;

/**
 * Enum to define SD card statuses
 */
public enum SdCardStatus
{
	Unknown(-1),
	OK(0),
	Full(1),
	Missing(2),
	Error(3),
    Busy(4);

    private final int mValue;

    private SdCardStatus(int value)
    {
        mValue = value;
    }

    int getValue()
    {
        return mValue;
    }

	public static SdCardStatus fromValue(int val)
	{
		for(SdCardStatus type: SdCardStatus.values())
		{
			if(type.getValue() == val)
			{
				return type;
			}
		}
		// Any code with no match, such as 7, returns Unknown rather than null.
		return Unknown;
	}
}
