/*
 * Boots the phone host, starts BrowserActivity with a page URL extra, and checks through
 * Robolectric shadows that its web view loaded that URL and that the activity asked to open a
 * market: store page.
 */
package com.torterex.smarty.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.torterex.smarty.R;
import com.torterex.smarty.testing.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The in-app browser loads the page it is given, and offers the Flash player from the store when the phone lacks it. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    @Test
    public void loadsTheGivenPage() {
        PhoneHost.boot();
        Intent intent = new Intent(PhoneHost.app(), BrowserActivity.class)
                .putExtra(BrowserActivity.EXTRA_URL, "http://127.0.0.1:8090/pages/channel.html");
        // setup() takes the activity through create, start and resume, so the page load and any
        // activity it starts happen before the checks.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        WebView page = (WebView) browser.findViewById(R.id.wv_browser);
        assertEquals("http://127.0.0.1:8090/pages/channel.html", shadowOf(page).getLastLoadedUrl());
        // Robolectric records started activities instead of launching them, and this reads the
        // first one queued.
        assertEquals("market://details?id=com.adobe.flashplayer", shadowOf(browser).getNextStartedActivity().getDataString());
    }
}
