/*
 * Builds a plain activity, constructs a MediaControllerFroyo in it, and checks that the
 * controller's background is a ColorDrawable whose color equals the shade_black color resource.
 */
package com.torterex.smarty.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.torterex.smarty.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The play/pause bar takes the look of its style. */
@RunWith(RobolectricTestRunner.class)
public class MediaControllerFroyoTest {
    @Test
    public void takesTheBackgroundOfItsStyle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The controller is only constructed and never added to a layout, so the background
        // checked is the one it has straight after construction.
        Drawable background = new MediaControllerFroyo(activity).getBackground();
        assertTrue(background instanceof ColorDrawable);
        assertEquals(activity.getResources().getColor(R.color.shade_black), ((ColorDrawable) background).getColor());
    }
}
