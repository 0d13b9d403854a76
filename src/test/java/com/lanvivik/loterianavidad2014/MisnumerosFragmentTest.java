/*
 * Robolectric tests for the MisnumerosFragment tab, driven through the screens and dialogs it
 * opens. Each test first writes tickets into the decimos table and sets the draw status and
 * per-number answers in FakeService, then starts the app on tab 2, so the fragment loads that data
 * when it first appears. The test then clicks rows, menu items and dialog buttons, feeds results
 * back to the activity, and checks the row texts and the spent and won totals. The helpers share
 * the screen and started fields, so openEditScreen must run before save for the same edit screen.
 */
package com.lanvivik.loterianavidad2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.Manifest;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import lottery.tickets.LotteryDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MisnumerosFragmentTest extends AppHarness {
    MisnumerosFragment screen;

    /**
     * Writes a row straight into the database before the app starts, so numbers are stored exactly
     * as given, already padded to five digits. The helper is closed afterwards so the app opens
     * its own connection.
     */
    static void seed(String numero, String jugado) {
        ContentValues values = new ContentValues();
        values.put("numero", numero);
        values.put("jugado", jugado);
        LotteryDbHelper dbHelper = new LotteryDbHelper(RuntimeEnvironment.getApplication());
        dbHelper.getWritableDatabase().insert("decimos", null, values);
        dbHelper.close();
    }

    /**
     * Must run after any seed and FakeService setup, because start() is when the fragment reads
     * the tickets and asks for results. Status 4 makes the fragment ask for prizes and status 0
     * does not, as the first two tests show.
     */
    void openWithStatus(int status) {
        FakeService.summary("0", status, 79432);
        start();
        showTab(2);
        screen = fragment(MisnumerosFragment.class);
    }

    /**
     * Builds a fresh row from the adapter with no recycled view, so it always reflects the
     * adapter's current data. The row is not attached to the list, so performClick on it only
     * reaches listeners that the adapter set on the row itself.
     */
    View row(int position) {
        ListView list = screen.listView;
        return list.getAdapter().getView(position, null, list);
    }

    String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * String.format uses the JVM's default locale, so euros(55) gives "55.00€" or "55,00€"
     * depending on that locale. The app's texts are compared against it, so both must format the
     * same way.
     */
    String euros(double amount) {
        return String.format("%.2f", amount) + "\u20ac";
    }

    /**
     * Set by openEditScreen and read by save, which hands the edit screen's result back with this
     * same intent.
     */
    ShadowActivity.IntentForResult started;

    /** Opens the edit screen that the list started for result 1. */
    EditardecimoActivity openEditScreen() {
        // The request was made from a fragment, so only the low 16 bits of the activity's request
        // code hold the fragment's own code. The upper bits are used by the fragment host to route
        // the result back.
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode & 0xffff);
        // The edit screen is built from the started intent, so any extras the list put in it, such
        // as an existing ticket to edit, reach it.
        return Robolectric.buildActivity(EditardecimoActivity.class, started.intent).setup().get();
    }

    /** Fills in and saves the edit screen, and hands its result back to the list. */
    void save(EditardecimoActivity edit, String numero, String jugado) {
        edit.numberInput.setText(numero);
        edit.playedInput.setText(jugado);
        edit.findViewById(R.id.editar_guardar).performClick();
        // Finishing shows that the edit screen accepted the input. A refused input keeps it open,
        // as the empty-field test checks.
        assertTrue(edit.isFinishing());
        // The result carries no data intent, so the list must learn about the change from the
        // database when it reloads.
        shadowOf(activity).receiveResult(started.intent, shadowOf(edit).getResultCode(), null);
        settle();
    }

    @Test
    public void listsTheTicketsWithTheirResultsAndTotals() {
        // Spent is the sum of all four amounts, 10 + 5 + 20 + 20 = 55, whether or not a result
        // arrives.
        seed("00514", "10");
        seed("00123", "5");
        seed("00093", "20");
        seed("00200", "20");
        FakeService.prize(123, 4000, 0);
        FakeService.prize(93, 0, 0);
        FakeService.ANSWERS.put("200", "{\"error\":\"0\"}");
        // Status 4 is the state in which prizes are requested for every ticket.
        openWithStatus(4);

        assertEquals(4, screen.listView.getAdapter().getCount());
        // The default order is ascending by number, so 00093 comes first even though it was seeded
        // third.
        assertEquals("00093", text(row(0), R.id.ticket_numero));
        assertEquals("Sin premio", text(row(0), R.id.ticket_premio));
        assertEquals("00123", text(row(1), R.id.ticket_numero));
        // 1000 matches the 4000 set for 123 scaled by the 5 played out of a 20 € décimo: 4000 × 5
        // / 20.
        assertEquals("Premiado: " + euros(1000), text(row(1), R.id.ticket_premio));
        // A reply without the prize for 200 and no answer for 514 give no result and add nothing won.
        assertEquals("", text(row(2), R.id.ticket_premio));
        assertEquals("", text(row(3), R.id.ticket_premio));
        assertEquals(View.VISIBLE, screen.totalCard.getVisibility());
        assertEquals(euros(55), screen.spentText.getText().toString());
        // Only 123 adds to the amount won. 93 wins 0, and the other two have no result.
        assertEquals(euros(1000), screen.wonText.getText().toString());
    }

    @Test
    public void beforeTheDrawNoResultIsAskedAndWonShowsDashes() {
        seed("00123", "20");
        // With status 0 the draw has not been held, so the fragment must not query any number and
        // cannot show a winning total.
        openWithStatus(0);

        assertFalse(FakeService.ASKED.contains("123"));
        assertEquals("", text(row(0), R.id.ticket_premio));
        assertEquals(euros(20), screen.spentText.getText().toString());
        assertEquals("--", screen.wonText.getText().toString());
    }

    @Test
    public void addsATicketByHandThenEditsItByTappingIt() {
        openWithStatus(0);
        // With no tickets the totals card is hidden.
        assertEquals(View.GONE, screen.totalCard.getVisibility());

        // The add button is looked up in the fragment's own view, not in the activity's options
        // menu.
        screen.getView().findViewById(R.id.menu_anadir).performClick();
        save(openEditScreen(), "777", "40");
        // The number typed as "777" is stored and shown padded to five digits.
        assertEquals("00777", text(row(0), R.id.ticket_numero));
        assertEquals(euros(40), screen.spentText.getText().toString());

        row(0).performClick();
        EditardecimoActivity edit = openEditScreen();
        assertEquals("00777", edit.numberInput.getText().toString());
        assertEquals("40", edit.playedInput.getText().toString());
        // Saving the same number with a new amount must update the row rather than add one, so the
        // count stays 1.
        save(edit, "00777", "60");
        assertEquals(1, screen.listView.getAdapter().getCount());
        assertEquals("Jugado: 60\u20ac", text(row(0), R.id.ticket_jugado));
    }

    @Test
    public void theEditScreenRefusesAnEmptyNumberOrAmount() {
        // An intent without extras opens the screen for a new ticket.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditardecimoActivity.class);
        EditardecimoActivity edit = Robolectric.buildActivity(EditardecimoActivity.class, intent).setup().get();
        // A number without an amount is refused, and further down an amount without a number is
        // refused as well.
        edit.numberInput.setText("777");
        edit.findViewById(R.id.editar_guardar).performClick();
        assertFalse(edit.isFinishing());
        edit.numberInput.setText("");
        edit.playedInput.setText("20");
        edit.findViewById(R.id.editar_guardar).performClick();
        assertFalse(edit.isFinishing());
    }

    @Test
    public void deletesOneTicketThenAllAfterConfirming() {
        seed("00777", "20");
        seed("00888", "20");
        openWithStatus(0);

        // Each row has its own delete button. The dialog it opens names the ticket, and only the
        // positive button removes it.
        row(0).findViewById(R.id.ticket_borrar).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Borrar el décimo 00777?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, screen.listView.getAdapter().getCount());
        assertEquals("00888", text(row(0), R.id.ticket_numero));

        // Deleting everything comes from the options menu and also needs confirmation. The emptied
        // list hides the totals card again.
        shadowOf(activity).clickMenuItem(R.id.action_delete_all);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, screen.listView.getAdapter().getCount());
        assertEquals(View.GONE, screen.totalCard.getVisibility());
    }

    @Test
    public void scansATicketToAddItOnce() {
        openWithStatus(0);
        View scanButton = screen.getView().findViewById(R.id.menu_escanear);

        // The first click asks for the camera permission. A refusal shows a message and starts no
        // scan.
        scanButton.performClick();
        answerCameraRequest(false);
        assertTrue(shows("No se ha concedido permiso a la cámara"));
        scanButton.performClick();
        answerCameraRequest(true);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // Masked as in openEditScreen, this shows the scanner is started with the fragment's own
        // request code 0.
        assertEquals(0, scan.requestCode & 0xffff);
        Intent code = new Intent().putExtra("SCAN_RESULT", "91025071150045360000");
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, code);
        settle();

        assertEquals("04536", text(row(0), R.id.ticket_numero));
        assertEquals(euros(20), screen.spentText.getText().toString());
        Cursor stored = new LotteryDbHelper(activity).getReadableDatabase()
                .rawQuery("SELECT ano, fraccion, serie, sorteo FROM decimos", null);
        stored.moveToFirst();
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        // Only the last digit of the year comes from the code. The stored year is completed with
        // the current year's first three digits, so the test holds whenever it runs.
        assertEquals(year.substring(0, 3) + "5", stored.getString(0));
        assertEquals("07", stored.getString(1));
        assertEquals("115", stored.getString(2));
        assertEquals("102", stored.getString(3));

        // Granting the permission beforehand lets the next click start the scanner without another
        // permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scanButton.performClick();
        scan = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, code);
        settle();
        // Scanning the same code again is refused, and the count stays 1, so duplicates are never
        // stored.
        assertTrue(shows("Décimo ya incorporado"));
        assertEquals(1, screen.listView.getAdapter().getCount());

        scanButton.performClick();
        scan = shadowOf(activity).getNextStartedActivityForResult();
        // A code that is only a five-digit number is rejected with a dialog instead of being
        // stored.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "04536"));
        assertEquals("El código leido no se ajusta al de un décimo de loteria",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void ordersByLastDigitAndKeepsTheChoice() {
        seed("00125", "20");
        seed("00514", "20");
        seed("00093", "20");
        openWithStatus(0);
        // By number: 00093, 00125, 00514. By last digit (3, 4, 5) the order becomes 00093, 00514,
        // 00125.
        assertEquals("00093", text(row(0), R.id.ticket_numero));
        assertEquals("00125", text(row(1), R.id.ticket_numero));
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Only the option for the order that is not in use is shown in the menu.
        assertFalse(menu.findItem(R.id.action_order_by_number).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_order_by_end);
        turnWhileLoading();
        // The fragment is looked up again after turnWhileLoading, so the checks read the current
        // instance and show that the chosen order survives.
        screen = fragment(MisnumerosFragment.class);
        assertEquals("00093", text(row(0), R.id.ticket_numero));
        assertEquals("00514", text(row(1), R.id.ticket_numero));
        assertEquals("00125", text(row(2), R.id.ticket_numero));
        // The choice is kept in the activity's private preferences under orderByNumber, which is
        // false after choosing the order by last digit.
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("orderByNumber", true));
        menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_order_by_number).isVisible());
        assertFalse(menu.findItem(R.id.action_order_by_end).isVisible());
    }

    @Test
    public void theMenuButtonHidesWhileTheListScrolls() {
        openWithStatus(0);
        AbsListView.OnScrollListener scrolling = shadowOf(screen.listView).getOnScrollListener();

        scrolling.onScrollStateChanged(screen.listView, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        scrolling.onScroll(screen.listView, 0, 0, 0);
        // Hiding and showing happen later on the main looper, so two seconds of looper time are
        // let pass before each check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.fabMenu.isMenuButtonHidden());

        // Returning to idle brings the menu button back.
        scrolling.onScrollStateChanged(screen.listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(screen.fabMenu.isMenuButtonHidden());
    }
}
