/*
 * Hosts a full-screen view with two swipeable pages, pictures at index 0 and videos at index 1,
 * and a segmented tab bar kept in step with them. A tab tap moves the pager, and a page change
 * clicks the matching tab view, so either control updates the other.
 */
package com.jaltenor.statusvideo.Activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.view.WindowManager;

import com.marozzi.segmentedtab.SegmentedGroup;
import com.marozzi.segmentedtab.SegmentedTab;
import com.jaltenor.statusvideo.R;
import com.jaltenor.statusvideo.a.TabPagerAdapter;
import com.jaltenor.statusvideo.fragments.PicturesFragment;
import com.jaltenor.statusvideo.fragments.VideosFragment;

public class StatusSaverMainActivity extends AppCompatActivity {
    SegmentedGroup segmentedGroup;
    Toolbar toolbar;
    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, so the window feature and flags
        // are set first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_saver_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        viewPager = (ViewPager) findViewById(R.id.container);

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        // The order of addFragment fixes the page indexes both listeners rely on: 0 for pictures,
        // 1 for videos.
        pagerAdapter.addFragment(new PicturesFragment(), "Pictures");
        pagerAdapter.addFragment(new VideosFragment(), "Videos");
        viewPager.setAdapter(pagerAdapter);

        segmentedGroup = (SegmentedGroup) findViewById(R.id.checklist);
        segmentedGroup.setOnSegmentedGroupListener(new SegmentedGroup.OnSegmentedGroupListener() {
            @Override
            public void onSegmentedTabSelected(SegmentedTab view, int position) {
                // Any tab whose text is not the pictures string moves to page 1.
                if (view.getText().toString().equalsIgnoreCase(getString(R.string.pictures))) {
                    viewPager.setCurrentItem(0);
                } else
                    viewPager.setCurrentItem(1);

            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The group is updated by clicking the tab view with the matching id, master for
                // page 0 and details for page 1.
                if (position == 0)
                    segmentedGroup.onClick(findViewById(R.id.master));
                else
                    segmentedGroup.onClick(findViewById(R.id.details));

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    protected void onResume() {
        // Signals the pager adapter that its data changed each time the activity resumes, before
        // the superclass resume runs.
        viewPager.getAdapter().notifyDataSetChanged();

        super.onResume();
    }
}
