/*
 * Tracks which cameras currently have each kind of dual-camera error and turns those sets into
 * localized plural messages. add, remove and update change the per-error lists under a lock on the
 * map but do not notify anyone. Callers call notifyErrorsChanged afterwards to tell the observers.
 * getErrorMessages reads the same map under the same lock.
 */
package com.torterex.smarty.domain.applogic;

import android.content.res.Resources;

import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.wsdk.domain.contract.SafeStateObservable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DualHeroErrorsTracker extends SafeStateObservable<IDualHeroErrorObserver>  {
    
    /**
     * Each error maps to a list of camera ids without duplicates. A list is created on the first
     * add for that error and stays in place, possibly empty, after removals.
     */
    private HashMap<Error, ArrayList<String>> mErrors = new HashMap<Error, ArrayList<String>>();
    
    public enum Error {
        MissingSdCard(R.plurals.dual_hero_no_card_error),
        BadSdCard(R.plurals.dual_hero_bad_card_error),
        FullSdCard(R.plurals.dual_hero_full_card_error),
        LowBattery(R.plurals.dual_hero_low_battery_error);
        
        int pluralResource;
        Error(int pluralResource) {
            this.pluralResource = pluralResource;
        }
    }
    
    public void notifyErrorsChanged() {
        synchronized (mObservers) {
            for(IDualHeroErrorObserver observer : mObservers) {
                observer.onDualHeroErrorsChanged(this);
            }
        }
    }
    
    /**
     * Returns true only when the call actually changed the list.
     */
    public boolean update(boolean add, Error key, String cameraId) {
        if(add) {
            return add(key, cameraId);
        } else {
            return remove(key, cameraId);
        }
    }
    
    /**
     * Adding an id that is already listed for that error returns false and leaves the list
     * unchanged.
     */
    public boolean add(Error key, String cameraId) {
        synchronized (mErrors) {
            if(!mErrors.containsKey(key)) {
                mErrors.put(key, new ArrayList<String>());
            }
            
            boolean insert = false;
            if(!mErrors.get(key).contains(cameraId)) {
                mErrors.get(key).add(cameraId);
                insert = true;
            }
            
            return insert;
        }
    }
    
    public boolean remove(Error key, String cameraId) {
        synchronized (mErrors) {
            boolean remove = false;
            
            if(!mErrors.containsKey(key)) {
                //do nothing
            } else {
                remove = mErrors.get(key).remove(cameraId);
            }
            
            return remove;
        }
    }
    
    public ArrayList<String> getErrorMessages(String cameraPrefix) {
        ArrayList<String> errorStringList = new ArrayList<String>();
        
        Resources res =  SmartyApp.getInstance().getResources();
        synchronized (mErrors) {
        for(Error error: mErrors.keySet() ) {
            
            List<String> cameras = mErrors.get(error);
            
            if(cameras.isEmpty()) {
                //do nothing
            } else if(cameras.size() == 1) {
                // With one camera, the plural for quantity 1 is chosen and the camera id is passed
                // as the format argument. With two or more, for example three cameras, quantity 3
                // is used with no format arguments. Message order follows HashMap key iteration
                // and is not fixed.
                String errorString = res.getQuantityString(error.pluralResource, 1, cameras.get(0));
                errorStringList.add(cameraPrefix + errorString);
            } else {
                String errorString = res.getQuantityString(error.pluralResource, cameras.size());
                errorStringList.add(cameraPrefix + errorString);
            }
        }
        
        }
        return errorStringList;
    }
}
