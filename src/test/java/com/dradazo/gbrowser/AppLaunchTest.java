/*
 * Tests app startup under Robolectric: the splash screen hands off to the browser activity, which
 * comes up with its loading screen and its movable button, and reads its project settings from
 * resources. Every test prepares the host first. Tests that launch the browser keep it in a field,
 * so the @After hook can wait for its domain search to end before the next test begins.
 */
package com.dradazo.gbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dradazo.gbrowser.activities.GbrowserActivity;
import com.dradazo.gbrowser.activities.SplashScreenActivity;
import com.dradazo.gbrowser.models.ProjectInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    /**
     * Only the tests that launch the browser set this field; it stays null in the splash test, so
     * teardown skips the wait there.
     */
    private GbrowserActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before any activity is built, for every test in the class.
        AppStart.prepareHost();
    }

    /**
     * With no servers the domain search ends in the restart dialog: wait for it here, so that it is
     * not posted into the next test.
     */
    @After
    public void awaitSearchEnd() throws InterruptedException {
        if (activity != null) {
            // The wait is capped at 30 s, and its return value is ignored because only the end of
            // the search matters here.
            AppStart.awaitSearch(activity, 30000);
        }
    }

    @Test
    public void launcherOpensBrowserAndFinishesSplash() {
        // setup() runs the splash through create, start and resume, and it must start the browser
        // and finish itself within those steps.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Reads the intent the splash fired, without really starting that activity.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(GbrowserActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void browserComesUpWithLoadingScreenAndMovableButton() {
        activity = AppStart.launch().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_screen).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_progress_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView).getVisibility());
        assertTrue(activity.findViewById(R.id.moveable_fab).isShown());
        // Clicking the main button opens its sub-buttons, so the loop below can only pass after
        // this click.
        activity.findViewById(R.id.moveable_fab).performClick();
        for (int id : new int[]{R.id.fab_home, R.id.fab_info, R.id.fab_volume, R.id.fab_clear_user}) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }

    @Test
    public void projectInfoFromResourcesReachesProjectInfo() {
        activity = AppStart.launch().get();
        ProjectInfo info = activity.getProjectInfo();
        // These values come from the app's resources; the URL is localhost plus the same port that
        // getPort returns.
        assertEquals("portrait", info.getCustomizedDirection());
        assertEquals("music_5", info.getCustomizedAppMusic());
        assertEquals(0, info.getCustomizedAppCaveat());
        assertEquals(18082, info.getPort());
        assertEquals("http://localhost:18082", info.getUrl());
    }
}
