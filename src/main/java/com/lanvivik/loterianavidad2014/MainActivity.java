package com.lanvivik.loterianavidad2014;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

/**
 * The start: one tab per screen, live draw, check one ticket and my tickets. The adapter shows
 * only the current page's options menu in the action bar.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Draw status code published by DirectoFragment's task, 0 until the summary loads.
     */
    public static int launchCount = 0;

    /**
     * Text of that status, shown at the top of CompruebaFragment.
     */
    public static String adAppId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final int[] titles = {R.string.tab_directo, R.string.tab_comprueba, R.string.tab_misnumeros};
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new DirectoFragment();
                    case 1:
                        return new CompruebaFragment();
                    default:
                        return new MisnumerosFragment();
                }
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
    }
}
