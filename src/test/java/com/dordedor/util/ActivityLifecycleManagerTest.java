/*
 * Drives the process-wide ActivityLifecycleManager through three Robolectric activities, one of
 * each ALM base class, and checks that overlapping starts and stops count as a single stay in the
 * foreground.
 */
package com.dordedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityLifecycleManagerTest {
    @Test
    public void startsAndStopsAcrossTheThreeBasesTellForegroundAndBackground() {
        // The singleton is fetched with the application context; the last assertion checks that an
        // activity context gets the same object.
        ActivityLifecycleManager manager = ActivityLifecycleManager_.getInstance_(RuntimeEnvironment.getApplication());
        List<Activity> foreground = new ArrayList<>();
        List<Activity> background = new ArrayList<>();
        manager.didEnterForeground.subscribe(foreground::add);
        manager.didEnterBackground.subscribe(background::add);

        ActivityController<ActivityLifecycleManager.ALMActivity> a =
                Robolectric.buildActivity(ActivityLifecycleManager.ALMActivity.class).create().start();
        assertEquals(List.of(a.get()), foreground);
        assertTrue(manager.isForeground());

        ActivityController<ActivityLifecycleManager.ALMFragmentActivity> b =
                Robolectric.buildActivity(ActivityLifecycleManager.ALMFragmentActivity.class).create().start();
        // b starts before a stops, and c before b stops, so one activity is always started and no
        // background event fires in between.
        a.stop();
        ActivityController<ActivityLifecycleManager.ALMPreferenceActivity> c =
                Robolectric.buildActivity(ActivityLifecycleManager.ALMPreferenceActivity.class).create().start();
        b.stop();
        assertEquals(1, foreground.size());
        assertTrue(background.isEmpty());
        // The active activity is the last one started, c, though a and b started earlier.
        assertSame(c.get(), manager.getActiveActivity());

        c.stop();
        // Only stopping the last started activity sends didEnterBackground, once, with that
        // activity.
        assertEquals(List.of(c.get()), background);
        assertFalse(manager.isForeground());
        assertSame(manager, ActivityLifecycleManager_.getInstance_(c.get()));
    }
}
