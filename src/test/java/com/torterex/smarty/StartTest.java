/*
 * Boots the app in Robolectric and asks the package manager which activity answers a launcher
 * intent in the app's own package. It builds that activity from the resolved class name and
 * collects the text of every visible TextView in its window. The test fails unless exactly one
 * activity resolves and its screen shows "Connect & Control". The collected texts are printed so
 * that a run from the command line reports what the home screen shows.
 */
package com.torterex.smarty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torterex.smarty.testing.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The start: the manifest's launcher entry opens, through SmartyApp, on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensHome() throws Exception {
        PhoneHost.boot();
        SmartyApp app = (SmartyApp) PhoneHost.app();
        // The package restriction limits the query to this app's activities, so the size check
        // counts only its launcher entries.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, found.size());
        String name = found.get(0).activityInfo.name;
        // The intent is made explicit for the resolved class, so the built activity receives it
        // the way a launcher would send it.
        main.setClassName(app, name);
        Activity home = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup().get();
        // Runs posted work so views filled after setup hold their text before the walk reads them.
        PhoneHost.idle();
        List<String> texts = new ArrayList<>();
        collect(home.getWindow().getDecorView(), texts);
        System.out.println(name + " shows: " + texts);
        assertTrue(texts.contains("Connect & Control"));
    }

    /**
     * Walks the tree depth first and adds non-empty TextView texts in layout order. A view that is
     * not VISIBLE returns at once with all of its children, so text inside a hidden container is
     * never collected.
     */
    static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }
}
