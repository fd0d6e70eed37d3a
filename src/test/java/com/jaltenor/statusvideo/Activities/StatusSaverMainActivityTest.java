/*
 * Checks the status saver screen against a statuses folder seeded under external storage with two
 * images, one video and a text file. setUp opens the saver the way a user does: it starts the
 * home, grants storage, presses the status saver button, then builds the activity from the intent
 * the home queued. The expected counts of 2 pictures and 1 video show that notes.txt is listed on
 * neither page. Tests then read each pager page's list, switch tabs, or cycle the activity's
 * lifecycle to see a newly added file.
 */
package com.jaltenor.statusvideo.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.jaltenor.statusvideo.Host;
import com.jaltenor.statusvideo.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StatusSaverMainActivityTest {
    private File statuses;
    private ActivityController<StatusSaverMainActivity> controller;
    private StatusSaverMainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.device();
        // The folder and its files exist before the saver starts, so its first scan sees all four;
        // each file holds a single byte, and the checks only count entries.
        statuses = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");
        statuses.mkdirs();
        for (String name : new String[]{"a.jpg", "b.png", "c.mp4", "notes.txt"}) {
            Files.write(new File(statuses, name).toPath(), new byte[]{1});
        }
        VidRingMainActivity home = Robolectric.buildActivity(VidRingMainActivity.class).setup().get();
        Host.idleUntil(() -> !home.swipeRefresh.isRefreshing());
        // Granted before onStatusSaver, so the button starts the saver instead of the permission
        // request.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.onStatusSaver(null);
        // The saver is built from the intent the home actually queued, so it receives whatever
        // extras the home put there.
        controller = Robolectric.buildActivity(StatusSaverMainActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        activity = controller.get();
        // An always-true condition drains the main looper exactly once, running whatever the
        // activity posted during setup.
        Host.idleUntil(() -> true);
    }

    /**
     * The page fragment's root view is cast to RecyclerView, so the page must already have been
     * created; that is why the second page is shown before it is counted.
     */
    private int listed(int page) {
        return ((RecyclerView) activity.pagerAdapter.getItem(page).getView()).getAdapter().getItemCount();
    }

    @Test
    public void picturesAndVideosPagesListTheirStatuses() {
        assertEquals(2, listed(0));
        activity.viewPager.setCurrentItem(1);
        Host.idleUntil(() -> true);
        assertEquals(1, listed(1));
    }

    @Test
    public void tabsAndSwipesStayInStep() {
        // Clicking the details tab must move the pager to page 1, and moving the pager back must
        // select master and deselect details, so tabs and swipes stay bound both ways.
        activity.findViewById(R.id.details).performClick();
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.details).isSelected());

        activity.viewPager.setCurrentItem(0);
        assertTrue(activity.findViewById(R.id.master).isSelected());
        assertFalse(activity.findViewById(R.id.details).isSelected());
    }

    @Test
    public void resumingListsANewStatus() throws Exception {
        Files.write(new File(statuses, "d.jpg").toPath(), new byte[]{1});
        // Runs the full stop-and-return cycle so the restart and resume callbacks run with d.jpg
        // present; the expected 3 pictures are a.jpg, b.png and d.jpg.
        controller.pause().stop().restart().start().resume();
        Host.idleUntil(() -> true);
        assertEquals(3, listed(0));
    }
}
