package com.torterex.smarty.domain.applogic.mod.internetHandlers;

/**
 * Empty payload passed along the internet action chain.
 */
public class InternetRequest
{
    // no real item here, because the request can be satisified by internet access only
}
