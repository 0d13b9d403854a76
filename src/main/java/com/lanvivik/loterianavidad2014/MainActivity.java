/*
 * Hosts three tabs and swaps the screen under them in one fragment container. Each screen is added
 * once, under a tag equal to its tab position. After that it is detached and attached as tabs
 * change, so a screen keeps its fragment state while its view is rebuilt. The two static fields
 * pass the draw status from the live screen to the checking screen.
 */
package com.lanvivik.loterianavidad2014;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

/**
 * The start: one tab per screen, live draw, check one ticket and my tickets. The selected screen's
 * view is built anew each time its tab is chosen, so it shows fresh data, among it the draw status
 * that DirectoFragment published, and its options menu is the one in the action bar.
 */
public class MainActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener {

    /**
     * Draw status code published by DirectoFragment's task, 0 until the summary loads.
     */
    public static int drawStatus = 0;

    /**
     * Text of that status, shown at the top of CompruebaFragment.
     */
    public static String drawStatusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText(R.string.tab_directo));
        tabs.addTab(tabs.newTab().setText(R.string.tab_comprueba));
        tabs.addTab(tabs.newTab().setText(R.string.tab_misnumeros));
        tabs.addOnTabSelectedListener(this);
        // After a recreation the fragment manager restores the screens itself, so only a first
        // start shows the first tab by hand. addTab already selected tab 0 before the listener was
        // added, so no callback would show it.
        if (savedInstanceState == null) {
            onTabSelected(tabs.getTabAt(0));
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The other screens are detached, not removed, so a task they started can still finish.
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // The chosen screen, if already added, is detached here too and attached again below, so
        // each change ends with only the chosen screen attached.
        for (Fragment screen : manager.getFragments()) {
            transaction.detach(screen);
        }
        // Tags "0", "1" and "2" identify the three screens, so a screen is created only the first
        // time its tab is chosen.
        String tag = String.valueOf(tab.getPosition());
        Fragment screen = manager.findFragmentByTag(tag);
        if (screen != null) {
            transaction.attach(screen);
        } else if (tab.getPosition() == 0) {
            transaction.add(R.id.content, new DirectoFragment(), tag);
        } else if (tab.getPosition() == 1) {
            transaction.add(R.id.content, new CompruebaFragment(), tag);
        } else {
            // Any position other than 0 and 1 lands here; there are three tabs.
            transaction.add(R.id.content, new MisnumerosFragment(), tag);
        }
        transaction.commit();
    }

    /**
     * Nothing to do: onTabSelected already detaches every other screen.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    /**
     * Choosing the tab already shown does not reload its screen.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
