/*
 * Callback that receives a push message's fields as a Bundle.
 */
package com.torterex.smarty.domain.pushmessage;

import android.os.Bundle;

public interface IPushMessageHandler {
    public void handlePushMessageResults(Bundle results);
}
