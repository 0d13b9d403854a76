/*
 * Drives the live draw screen against the fake service. It covers how the summary fills the grids,
 * the status text and the PDF button, and how the status is published to MainActivity. It also
 * covers reloading from the menu, errors, and turning the phone while loading.
 */
package com.lanvivik.loterianavidad2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import lottery.tickets.ApiUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectoFragmentTest extends AppHarness {

    /**
     * Builds a fresh cell for the position from the adapter, after measuring the grid with
     * unspecified specs, instead of reading a laid-out child.
     */
    static String cell(GridView grid, int position) {
        grid.measure(0, 0);
        return ((TextView) grid.getAdapter().getView(position, null, grid)).getText().toString();
    }

    @Test
    public void showsTheSummaryAndPublishesItsStatus() {
        // Twelve numbers fill numero1 to numero12, and numero13 stays -1. The grids take 1, 1, 1,
        // 2 and 8 of the 13: numero4 and 5 go to the fourth, numero6 to 13 to the fifth.
        FakeService.summary("0", 4, 79432, 70048, 123, 18012, 56821, 5112, 77715, 24551, 17309, 60632, 14637);
        start();
        DirectoFragment screen = fragment(DirectoFragment.class);

        // The service's timestamp is in seconds; the screen shows it times 1000 in this pattern
        // and the default time zone.
        String date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(1766404800000L));
        assertEquals("Última actualización: " + date, screen.timestampView.getText().toString());
        assertEquals("Lista de premios basada en la lista oficial", screen.statusView.getText().toString());
        assertEquals("79432", cell(screen.firstPrizeGrid, 0));
        assertEquals("70048", cell(screen.secondPrizeGrid, 0));
        // Numbers are shown padded to five digits, so 123 becomes "00123".
        assertEquals("00123", cell(screen.thirdPrizeGrid, 0));
        assertEquals(2, screen.fourthPrizeGrid.getAdapter().getCount());
        assertEquals("56821", cell(screen.fourthPrizeGrid, 1));
        assertEquals(8, screen.fifthPrizeGrid.getAdapter().getCount());
        assertEquals("05112", cell(screen.fifthPrizeGrid, 0));
        // Cell 7 of the fifth grid is numero13, and its -1 is shown as not yet drawn.
        assertEquals("Sin extraer", cell(screen.fifthPrizeGrid, 7));
        assertEquals(View.VISIBLE, screen.pdfButton.getVisibility());
        // The status reaches the shared MainActivity fields that the checking screen reads.
        assertEquals(4, MainActivity.drawStatus);
        assertEquals("Lista de premios basada en la lista oficial", MainActivity.drawStatusText);
    }

    @Test
    public void theUpdateItemReloadsAndOnlyStatusFourShowsThePdfButton() {
        FakeService.summary("0", 4, 79432);
        start();
        // The answer changes after the first load, so the new values prove the menu item fetched
        // again.
        FakeService.summary("0", 1, 79432, 70048);
        shadowOf(activity).clickMenuItem(R.id.action_update);
        settle();

        DirectoFragment screen = fragment(DirectoFragment.class);
        assertEquals("Sorteo en curso", screen.statusView.getText().toString());
        assertEquals("70048", cell(screen.secondPrizeGrid, 0));
        // Status 1 hides the PDF button, while status 4 shows it.
        assertEquals(View.GONE, screen.pdfButton.getVisibility());
        assertEquals(1, MainActivity.drawStatus);
    }

    @Test
    public void thePdfButtonOpensTheOfficialListInTheBrowser() {
        FakeService.summary("0", 4);
        start();
        fragment(DirectoFragment.class).pdfButton.performClick();

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser gets PDF_URL, which follows the base address FakeService set.
        assertEquals(ApiUrls.PDF_URL, browser.getData().toString());
    }

    @Test
    public void aServiceErrorOrAFailedFetchShowsTheErrorText() {
        // An error of "1" from the service replaces the scroll view with the error text.
        FakeService.summary("1", 4, 79432);
        start();
        DirectoFragment screen = fragment(DirectoFragment.class);
        assertTrue(screen.errorView.isShown());
        assertTrue(screen.errorView.getText().toString().startsWith("Ups.."));
        assertFalse(screen.scrollView.isShown());

        // A failed fetch, a reply without its error code and one with an empty timestamp.
        for (String reply : new String[]{null, "{\"status\":4}", "{\"error\":\"0\",\"timestamp\":\"\"}"}) {
            // reset also drops the summary set earlier in this test.
            FakeService.reset();
            if (reply != null) {
                FakeService.ANSWERS.put("resumen", reply);
            }
            shadowOf(activity).clickMenuItem(R.id.action_update);
            settle();
            assertTrue(screen.errorView.isShown());
            assertFalse(screen.scrollView.isShown());
        }
    }

    @Test
    public void turningThePhoneWhileTheDrawLoadsShowsItOnTheNewScreen() {
        FakeService.summary("0", 4, 79432);
        start();
        // The reload is queued but not run before the activity is recreated, and its result must
        // appear on the new screen.
        shadowOf(activity).clickMenuItem(R.id.action_update);
        turnWhileLoading();
        assertEquals("79432", cell(fragment(DirectoFragment.class).firstPrizeGrid, 0));
    }
}
