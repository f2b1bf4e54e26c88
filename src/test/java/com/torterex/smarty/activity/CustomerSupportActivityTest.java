/*
 * Checks CustomerSupportActivity's two sources of content: the support data bundled with the app,
 * followed by the copy fetched from the cloud by a sync. setUp joins a home Wi-Fi network and
 * starts CloudStandIn. The test launches HomeActivity first, which the test relies on to load the
 * bundled data and request the sync. Support is then opened and read through shown, and read again
 * after runRequestedSyncs. Finally, handles registers a dialer and a browser in the package
 * manager so that the call button and a section link resolve to activities whose intents can be
 * inspected.
 */
package com.torterex.smarty.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.testing.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.cloud.CloudStandIn;

/** Customer support: the bundled support data shows at once, and the cloud's copy replaces it after the sync. */
@RunWith(RobolectricTestRunner.class)
public class CustomerSupportActivityTest {
    private CloudStandIn mCloud;

    @Before
    public void setUp() throws Exception {
        PhoneHost.boot();
        PhoneHost.joinWifi("HomeNet", "00:11:22:33:44:55");
        mCloud = new CloudStandIn(true, new File("stubs/server/cloud-data"));
        mCloud.start(8090);
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    /**
     * Appends visible text depth-first to out and returns the same list, so callers can pass a
     * fresh list and use the result directly.
     */
    static List<String> texts(View v, List<String> out) {
        // A hidden view hides its whole subtree, so its children are skipped as well.
        if (v.getVisibility() != View.VISIBLE)
            return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** What the screen shows with its list scrolled to the end. */
    private static List<String> shown(CustomerSupportActivity support) {
        RecyclerView list = (RecyclerView) support.findViewById(R.id.rv_support);
        // Scrolling to the last item makes the rows near the end get bound, so their text is
        // present in the view tree when it is read.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        PhoneHost.idle();
        return texts(support.getWindow().getDecorView(), new ArrayList<>());
    }

    @Test
    public void showsBundledSupportThenTheCloudCopy() {
        // The launcher's home screen bootstraps the bundled data and requests the media-of-the-day
        // sync, which also refreshes the support data; the drawer then opens support.
        Robolectric.buildActivity(HomeActivity.class, new Intent(PhoneHost.app(), HomeActivity.class)).setup();
        CustomerSupportActivity support = Robolectric.buildActivity(CustomerSupportActivity.class,
                new Intent(PhoneHost.app(), CustomerSupportActivity.class)).setup().get();
        // The bundled phone number shows up before any sync has run, which proves the first
        // content comes from the bundled data.
        assertTrue(PhoneHost.waitFor(() -> shown(support).contains("+1 555 0100"), 5000));
        List<String> bundled = shown(support);
        assertTrue(bundled.toString(), bundled.contains("Update your camera"));
        assertTrue(bundled.contains("Email support"));
        // The section that exists only in the cloud copy must not appear yet.
        assertFalse(bundled.contains("Upload media to the cloud"));

        // The cloud's copy has other sections: they replace the bundled ones.
        PhoneHost.runRequestedSyncs();
        // The cloud copy carries a different phone number, so waiting for it shows the list has
        // been replaced.
        assertTrue(PhoneHost.waitFor(() -> shown(support).contains("+1 555 0199"), 5000));
        List<String> synced = shown(support);
        assertTrue(synced.toString(), synced.contains("Upload media to the cloud") && synced.contains("Share a cloud link"));
        // Sections found only in the bundled data are gone, so the cloud copy replaces the bundled
        // one rather than adding to it.
        assertFalse(synced.toString(), synced.contains("Connecting") || synced.contains("Update your camera"));

        // The phone has a dialer and a browser.
        handles(support, "com.example.dialer.Dial", Intent.ACTION_DIAL, "tel");
        // The call button is clicked only after the dialer is registered, so the intent has an
        // activity to resolve to.
        support.findViewById(R.id.wrapper_call).performClick();
        Intent dial = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI carries the synced number and not the bundled one.
        assertEquals("tel:+1 555 0199", dial.getDataString());

        handles(support, "com.example.browser.Browse", Intent.ACTION_VIEW, "http");
        RecyclerView list = (RecyclerView) support.findViewById(R.id.rv_support);
        // Clicks the row whose visible text contains the section title.
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i), new ArrayList<>()).contains("Share a cloud link"))
                list.getChildAt(i).performClick();
        // The section link opens a page served by the cloud server.
        assertEquals("http://127.0.0.1:8090/pages/support_share.html", shadowOf(support).getNextStartedActivity().getDataString());
    }

    private static void handles(CustomerSupportActivity support, String activity, String action, String scheme) {
        // The package is taken as the class name up to its last dot, for example
        // com.example.dialer for com.example.dialer.Dial.
        ComponentName app = new ComponentName(activity.substring(0, activity.lastIndexOf('.')), activity);
        shadowOf(support.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // CATEGORY_DEFAULT is required because implicit startActivity intents are matched only
        // against filters that declare it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // Registering the filter lets the action and scheme resolve to this activity, so
        // startActivity succeeds and the intent is recorded.
        shadowOf(support.getPackageManager()).addIntentFilterForActivity(app, filter);
    }
}
