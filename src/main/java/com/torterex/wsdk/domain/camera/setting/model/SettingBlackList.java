/*
 * A conditional filter: while every condition, given as a setting key and a required value,
 * matches the current settings, the listed values of the affected settings are hidden.
 * syncBlackLists pushes this filter's hidden values into a GoProSetting under this filter's id, or
 * removes them, so several filters can hide values of one setting on their own terms.
 */
package com.torterex.wsdk.domain.camera.setting.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SettingBlackList 
{
	private int mId;
	private HashMap<String, Integer> mConditions;
	private HashMap<String, ArrayList<Integer>> mAffected;

	public SettingBlackList() 
	{		
		// The id is the key under which this filter's list is stored in each affected setting's
		// blacklist.
		this.mId = UUID.randomUUID().hashCode();		
		this.mConditions = new HashMap<String, Integer>();
		this.mAffected = new HashMap<String, ArrayList<Integer>>();
	}
	
	/**
	 * Example: condition "2" set to 1 and affected "3" with values [4]. With a settings map of
	 * {"2": 1}, setting 3 hides 4; once "2" becomes 0, that entry is removed. Settings that are
	 * not affected are left untouched.
	 */
	public void syncBlackLists(GoProSetting setting, Map<String, Number> settingsMap) 
	{
		if (isAffecting(setting.getKey()))
		{
			if (isValidFor(settingsMap)) 
			{
				setting.setOptionBlackList(getId(), getBlackListFor(setting.getKey()));
			} 
			else 
			{
				setting.removeFromBlackList(getId());
			}			
		}
	}
	
	// NOTE : This assumes all affected items only have 1 thing affecting them
	// and the name is the operation in settings map
	public boolean isAffecting(String operation) 
	{
		return mAffected.containsKey(operation);
	}
	
	/**
	 * No conditions means always valid; a missing key fails. Values are compared through intValue,
	 * so a Double 1.0 matches the condition 1.
	 */
	public boolean isValidFor(Map<String, Number> settingsMap)
	{
		for(String item : this.mConditions.keySet())
		{
			if (!settingsMap.containsKey(item)) return false;
			if (settingsMap.get(item).intValue() != this.mConditions.get(item)) return false;			
		}
		
		return true;
	}
	
	public ArrayList<Integer> getBlackListFor(String operation) 
	{
		return mAffected.containsKey(operation) ? mAffected.get(operation) : new ArrayList<Integer>();
	}

	public void addCondition(String operation, int value)
	{
		this.mConditions.put(operation, value);
	}
	
	public void addAffected(String operation, ArrayList<Integer> blackItems)
	{
		this.mAffected.put(operation, blackItems);
	}

	/**
	 * Creates the list for an operation on first use, then appends; duplicates are kept.
	 */
	public void addAffected(String operation, int blackItem) 
	{
		if (!this.mAffected.containsKey(operation)) this.mAffected.put(operation, new ArrayList<Integer>());
		
		this.mAffected.get(operation).add(blackItem);
	}

	public int getId() {
		return this.mId;
	}

	public HashMap<String, Integer> getConditions() {
		return mConditions;
	}

	public HashMap<String, ArrayList<Integer>> getAffected() {
		return mAffected;
	}
}
