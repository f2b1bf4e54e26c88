package com.torterex.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * A headless retained fragment that keeps one object across activity recreation.
 */
public class RetainFragment extends Fragment {

    private Object mObject;

    public static RetainFragment findOrCreateRetainFragment(FragmentManager fm, String tag) {
        return findOrCreateRetainFragment(fm, tag, null);
    }

    /**
     * Returns the fragment under the tag, or adds a new one holding initial; initial is ignored
     * when the fragment already exists. Callers may come from loader callbacks, so the add allows
     * state loss.
     */
    public static RetainFragment findOrCreateRetainFragment(FragmentManager fm, String tag, Object initial) {
        RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new RetainFragment();
            fragment.mObject = initial;
            fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public Object getObject() {
        return mObject;
    }

    public void setObject(Object object) {
        mObject = object;
    }
}
