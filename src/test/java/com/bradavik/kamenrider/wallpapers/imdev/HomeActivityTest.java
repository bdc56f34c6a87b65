/*
 * Checks the launcher: the home screen's list, which is the first child of its content view, holds
 * 14 entries from the first photo gallery's title to the audio player's, and tapping the last
 * entry starts the audio player.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherListsTheScreensAndOpensTheOneTapped() throws Exception {
        Activity home = AppStart.launch();
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(14, list.getAdapter().getCount());
        assertEquals(home.getString(R.string.Photogallery_1594899981_52b875b635_activity_title), list.getAdapter().getItem(0));
        assertEquals(home.getString(R.string.Audioplayer_1601478879_a3388383f4_activity_title), list.getAdapter().getItem(13));

        // Clicks without a view; position and id 13 select the last entry.
        list.performItemClick(null, 13, 13);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Audioplayer_1601478879_a3388383f4.class.getName(), started.getComponent().getClassName());
    }
}
