/*
 * Mutable holder pairing a cloud endpoint flag with string request parameters.
 */
package com.torterex.smarty.domain.sync.cloud.xact.model;

import com.torterex.smarty.domain.sync.SyncAdapter;

import java.util.HashMap;

public class ScheduledGetData {
    public SyncAdapter.CloudEndpointFlags Flag;
    public HashMap<String, String> Params;
}
