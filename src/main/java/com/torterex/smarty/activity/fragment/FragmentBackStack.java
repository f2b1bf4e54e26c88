/*
 * Keeps its own stack of fragments, separate from the FragmentManager's back stack, where each
 * entry has a tag and a non-negative hierarchy level. push drops every entry at the same or a
 * deeper level, adds the new one and then notifies the listener; pop and clear do not notify.
 * saveState writes the fragments, their tag order and their levels into a Bundle. restoreState
 * rebuilds the stack from that Bundle and leaves only the top fragment in the manager.
 */
package com.torterex.smarty.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class FragmentBackStack {
    @SuppressWarnings("unused")
    private static final String TAG = FragmentBackStack.class.getSimpleName();
    
    /**
     * Bundle keys shared by saveState and restoreState; the rebuild only runs when all three are
     * present.
     */
    private static String KEY_FRAGMENTS = "key_fragments";
    private static String KEY_FRAGMENT_TAGS = "key_fragment_tags";
    private static String KEY_HIERARCHY_MAP = "KEY_HIERARCHY_MAP";
    
    /**
     * Shared do-nothing listener, so push can call mListener without a null check.
     */
    private static FragmentManager.OnBackStackChangedListener sNullListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() { /* No op */ }
    };
    private FragmentManager.OnBackStackChangedListener mListener = sNullListener;


    private static class BackStackRecord {
        public Fragment fragment;
        public String fragmentTag;
        public int hierarchyLevel;
        
        public BackStackRecord(Fragment fragment, String fragmentTag, int hierarchyLevel) {
            this.fragment = fragment;
            this.fragmentTag = fragmentTag;
            this.hierarchyLevel = hierarchyLevel;
        }
    }
    
    private Stack<BackStackRecord> mBackStack;
    /**
     * Set once a saved Bundle has been read, so later restoreState calls leave the stack alone;
     * the null-Bundle branch does not set it.
     */
    private boolean restored;
    
    public FragmentBackStack(FragmentManager mgr, Bundle instate) {
        mBackStack = new Stack<BackStackRecord>();
        restoreState(mgr, instate);
    }
    
    public void restoreState(FragmentManager mgr, Bundle instate){
        if(!restored){
            
            if(instate != null && instate.containsKey(KEY_FRAGMENTS) && instate.containsKey(KEY_FRAGMENT_TAGS) && instate.containsKey(KEY_HIERARCHY_MAP)){
                restored = true;
                mBackStack.clear();
                Bundle frags = instate.getBundle(KEY_FRAGMENTS);
                ArrayList<String> tags = instate.getStringArrayList(KEY_FRAGMENT_TAGS);
                HashMap<String, Integer> hierarchyMap = (HashMap<String, Integer>) instate.getSerializable(KEY_HIERARCHY_MAP);
                // Tags were saved bottom to top, so adding them in order puts the last tag on top.
                // For tags a, b, c, fragments a and b are removed from the manager and only c
                // stays attached.
                for(int i = 0; i < tags.size();i++){
                        String tag = tags.get(i);
                        Fragment frag = mgr.getFragment(frags, tag);
                        // The level is unboxed from the map, so every saved tag needs an entry;
                        // saveState writes both for each record.
                        BackStackRecord record = new BackStackRecord(frag, tag, hierarchyMap.get(tag));
                        if(i < tags.size() - 1){
                            mgr.beginTransaction().remove(record.fragment).commit();
                            mgr.executePendingTransactions();
                        }
                        mBackStack.add(record);
                        mgr.executePendingTransactions();
                }
            } else if(instate == null){
                // Without saved state, every fragment except the top one is removed from the
                // manager, matching what a restore leaves behind.
                int size = mBackStack.size();
                for(int i = 0; i < size - 1; i++){
                    BackStackRecord record = mBackStack.get(i);
                    mgr.beginTransaction().remove(record.fragment).commit();
                    mgr.executePendingTransactions();
                }
            }
        }
        
    }

    public Bundle saveState(FragmentManager fragmentManager, Bundle outstate, int container) {
        // Flushes pending transactions so findFragmentByTag below sees fragments that were
        // committed but not yet run.
        fragmentManager.executePendingTransactions();
        
        Bundle frags = new Bundle();
        ArrayList<String> tags = new ArrayList<String>();
        HashMap<String, Integer> hierarchyMap = new HashMap<String, Integer>();
        for (int i = 0; i < mBackStack.size(); i++) {
            BackStackRecord record = mBackStack.get(i);
            
            Fragment frag = fragmentManager.findFragmentByTag(record.fragmentTag);
            // putFragment needs the fragment to be in the manager. A record whose fragment was
            // removed, as restoreState does for lower entries, is therefore added back hidden into
            // the given container first.
            if(frag == null){
                 fragmentManager.beginTransaction().add(container, record.fragment, record.fragmentTag).hide(record.fragment).commit();
                 fragmentManager.executePendingTransactions();
            }
            fragmentManager.putFragment(frags, record.fragmentTag, record.fragment);
            
            tags.add(record.fragmentTag);
            hierarchyMap.put(record.fragmentTag, record.hierarchyLevel);
        }
        outstate.putBundle(KEY_FRAGMENTS, frags);
        outstate.putStringArrayList(KEY_FRAGMENT_TAGS, tags);
        outstate.putSerializable(KEY_HIERARCHY_MAP, hierarchyMap);
        return outstate;
    }

    public void setOnBackStackChangedListener(FragmentManager.OnBackStackChangedListener listener) {
        // A null argument keeps the current listener instead of clearing it.
        mListener = listener == null ? mListener: listener;
    }

    /**
     * Returns the top entry as (tag, fragment), or null when the stack is empty.
     */
    public Pair<String, Fragment> pop() {
        Pair<String, Fragment> rval = null;

        if (mBackStack.size() > 0) {
            BackStackRecord record = mBackStack.pop();
            rval = new Pair<String, Fragment>(record.fragmentTag, record.fragment);
        }

        return rval;
    }

    /**
     * Null fragment, empty tag or negative level throw IllegalArgumentException. Because equal or
     * deeper levels are popped first, pushes keep levels strictly rising from bottom to top.
     * Example: with levels 0, 1, 2, a push at level 1 pops 2 and 1, leaving 0 and then the new 1.
     */
    public void push(Fragment fragment, String fragmentTag, int hierarchyLevel) {
    	if (fragment == null) {
    		throw new IllegalArgumentException("The fragment reference cannot be null.");
    	}
    	if (TextUtils.isEmpty(fragmentTag)) {
    		throw new IllegalArgumentException("The fragment tag should not be empty.");
    	}
    	if (hierarchyLevel < 0) {
    		throw new IllegalArgumentException("hierarchyLevel must be greater than or equal to 0.");
    	}
    	
        // Pop off the back stack all entries with hierarchyLevel >= the layer for the new entry
        for (; mBackStack.size() > 0 && mBackStack.peek().hierarchyLevel >= hierarchyLevel; mBackStack
                .pop());

        mBackStack.push(new BackStackRecord(fragment, fragmentTag, hierarchyLevel));
        mListener.onBackStackChanged();
    }

    public Pair<String, Fragment> peek() {
        Pair<String, Fragment> rval = null;

        if (mBackStack.size() > 0) {
            BackStackRecord record = mBackStack.peek();
            rval = new Pair<String, Fragment>(record.fragmentTag, record.fragment);
        }

        return rval;
    }

    /**
     * Empties only this stack; the fragments stay in the FragmentManager.
     */
    public void clear() {
        mBackStack.clear();
    }

    public boolean isEmpty() {
        return mBackStack.isEmpty();
    }

    public int getSize() {
        return mBackStack.size();
    }
}
