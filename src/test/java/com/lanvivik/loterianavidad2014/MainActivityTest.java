/*
 * Checks the tab labels, and that each tab shows its screen with that screen's own options menu.
 * It also checks that every screen logs its analytics screen hit.
 */
package com.lanvivik.loterianavidad2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.view.Menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {

    @Test
    public void showsTheThreeScreensEachWithItsMenuAndReportsThem() {
        FakeService.summary("0", 1);
        start();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("En directo", tabs.getTabAt(0).getText());
        assertEquals("Comprobar", tabs.getTabAt(1).getText());
        assertEquals("Mis números", tabs.getTabAt(2).getText());

        assertTrue(fragment(DirectoFragment.class).getView().isShown());
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The live screen adds the update item, and scan belongs only to the checking screen.
        assertNotNull(menu.findItem(R.id.action_update));
        assertNull(menu.findItem(R.id.action_scan));

        showTab(1);
        assertTrue(fragment(CompruebaFragment.class).getView().isShown());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_scan));

        showTab(2);
        assertTrue(fragment(MisnumerosFragment.class).getView().isShown());
        menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.action_delete_all));
        // Once a screen is detached, its menu items leave the action bar.
        assertNull(menu.findItem(R.id.action_update));

        List<String> hits = new ArrayList<>();
        // Hits are read back from the log lines that AnalyticsApplication writes under
        // "Analytics".
        for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("Analytics")) {
            hits.add(hit.msg);
        }
        assertTrue(hits.containsAll(Arrays.asList("screen: En directo", "screen: Comprobar décimo", "screen: Mis números")));
    }
}
