/*
 * Builds a three-page ViewPager whose fragments the adapter creates on demand, links the tab strip
 * to it, then jumps to the page named by "fragid". One titles array gives both the labels and the
 * page count, so a new tab needs a new entry there and a branch in getItem together.
 */
package com.zaltedex.dishari.onlinetest;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zaltedex.dishari.R;

/**
 * The tests hub: live, incoming and recent tests in three tabs. The int extra "fragid" picks the
 * tab (0 when absent). Its layout holds testLayoutNew and upgradeButton, which RecentTestsFragment
 * shows when the user has taken no test.
 */
public class TestsAllActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tests_all);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.tests);
        }
        // The order fixes the tab indices 0 live, 1 incoming, 2 results; ResultOnlineTestActivity
        // passes 2 to open results.
        final int[] titles = {R.string.live, R.string.incoming, R.string.results};
        ViewPager pager = findViewById(R.id.pager);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page's fragment is resumed;
        // neighbours the pager keeps stay started.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // getItem is called only when the pager has no fragment for a position yet, so
                // everything a page needs must come through its newInstance arguments.
                if (position == 0) {
                    return LiveTestsFragment.newInstance();
                } else if (position == 1) {
                    return IncomingTestsFragment.newInstance(position);
                }
                // Any position other than 0 and 1 gets the recent fragment; getCount limits
                // positions to 0-2.
                return RecentTestsFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
        // ViewPager clamps an index outside 0-2 to the nearest page.
        pager.setCurrentItem(getIntent().getIntExtra("fragid", 0));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
