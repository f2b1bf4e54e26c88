/*
 * A Map whose values stay unique, kept as a forward key-to-value HashMap mirrored by a backward
 * value-to-key HashMap. put evicts both the earlier key holding the same value and the key's old
 * value so the two maps stay one-to-one; remove and clear update both, and the Map reads go to the
 * forward map alone.
 */
package com.torterex.smarty.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UniqueValueHashMap<TKey, TValue> implements Map<TKey, TValue>
{
    private HashMap<TKey, TValue> mForwardMap;
    private HashMap<TValue, TKey> mBackwardMap;

    public UniqueValueHashMap()
    {
        mForwardMap = new HashMap<TKey, TValue>();
        mBackwardMap = new HashMap<TValue, TKey>();
    }


    @Override
    public void clear()
    {
        mForwardMap.clear();
        mBackwardMap.clear();
    }

    @Override
    public boolean containsKey(Object key)
    {
        return mForwardMap.containsKey(key);
    }

    @Override
    public boolean containsValue(Object object)
    {
        return mForwardMap.containsValue(object);
    }

    @Override
    public Set<Entry<TKey, TValue>> entrySet()
    {
        // Changes made through the returned views reach only the forward map.
        return mForwardMap.entrySet();
    }

    @Override
    public TValue get(Object key)
    {
        return mForwardMap.get(key);
    }

    @Override
    public boolean isEmpty()
    {
        return mForwardMap.isEmpty();
    }

    @Override
    public Set<TKey> keySet()
    {
        return mForwardMap.keySet();
    }

    @Override
    public TValue put(TKey key, TValue value)
    {
        // e.g. with {a=1}, put(b, 1) finds oldKey a and drops it, leaving {b=1}; put(b, 2) then
        // drops value 1 from the backward map.
        TKey oldKey = mBackwardMap.get(value);
        TValue oldValue = mForwardMap.get(key);

        if (oldKey != null)
        {
            mForwardMap.remove(oldKey);
        }

        if (oldValue != null)
        {
            mBackwardMap.remove(oldValue);
        }

        mBackwardMap.put(value, key);
        return mForwardMap.put(key, value);
    }

    @Override
    public void putAll(Map<? extends TKey, ? extends TValue> mapping)
    {
        for (Entry<? extends TKey, ? extends TValue> itr : mapping.entrySet())
        {
            put(itr.getKey(), itr.getValue());
        }
    }

    @Override
    public TValue remove(Object key)
    {
        TValue oldValue = mForwardMap.remove(key);

        // Only the value this key held is dropped from the backward map.
        if (oldValue != null)
        {
            mBackwardMap.remove(oldValue);
        }

        return oldValue;
    }

    @Override
    public int size()
    {
        return mForwardMap.size();
    }

    @Override
    public Collection<TValue> values()
    {
        return mForwardMap.values();
    }

    /**
     * Hands out the internal backward map itself, so edits to it bypass the forward map.
     */
    public HashMap<TValue, TKey> getBackwardMap()
    {
        return this.mBackwardMap;
    }

}
