/*
 * Passes dispatched analytics events to the Tag Manager data layer and triggers the manager's
 * dispatch when the dispatcher flushes.
 */
package com.torterex.smarty.domain.analytics;

import com.google.android.gms.tagmanager.TagManager;
import com.torterex.smarty.SmartyApp;

import java.util.Map;

/**
 * Analytics sink that pushes each dispatched event to the tag manager's data layer.
 */
public class GTMWrapper implements AnalyticsDispatcher.Sink {

    private static final GTMWrapper sInstance = new GTMWrapper();

    private TagManager mTagManager;

    public static GTMWrapper getInstance() {
        return sInstance;
    }

    /**
     * Must run before dispatch or flush, because mTagManager is null until then and those calls
     * would throw NullPointerException.
     */
    public void init() {
        mTagManager = TagManager.getInstance(SmartyApp.getInstance());
    }

    @Override
    public void dispatch(String event, Map<String, Object> data) {
        mTagManager.getDataLayer().pushEvent(event, data);
    }

    @Override
    public void flush() {
        mTagManager.dispatch();
    }
}
