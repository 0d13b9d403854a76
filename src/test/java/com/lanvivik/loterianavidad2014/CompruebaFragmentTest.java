/*
 * Drives the checking screen through the whole app against the fake service. It covers typing a
 * number and pressing the button or the search key, errors from the service or the network, and a
 * draw status that disables checking. It also covers scanning a ticket behind the camera
 * permission. Each case first loads the live screen with a chosen status, since the checking
 * screen reads the status that screen publishes.
 */
package com.lanvivik.loterianavidad2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CompruebaFragmentTest extends AppHarness {

    /**
     * The summary's status sets what the checking screen allows: 4 allows checks and 5 turns them
     * off. start loads the status through the live screen before tab 1 is shown.
     */
    CompruebaFragment openWithStatus(int status) {
        FakeService.summary("0", status, 79432);
        start();
        showTab(1);
        CompruebaFragment screen = fragment(CompruebaFragment.class);
        // Robolectric reports the focused view only as the test sets it.
        shadowOf(activity).setCurrentFocus(screen.numberInput);
        return screen;
    }

    void check(CompruebaFragment screen, String number) {
        screen.numberInput.setText(number);
        screen.checkButton.performClick();
        // settle lets the fetch run and its result reach the screen before the test asserts.
        settle();
    }

    @Test
    public void checksATypedNumberByTheButtonAndByTheSearchKey() {
        // A premio of 4000 prizes 123, while a premio of 0 makes 456 a loss.
        FakeService.prize(123, 4000, 0);
        FakeService.prize(456, 0, 0);
        CompruebaFragment screen = openWithStatus(4);
        assertEquals("Lista de premios basada en la lista oficial", screen.statusText.getText().toString());

        check(screen, "123");
        // The field shows five digits, yet the prize arrives, so the request used the key "123"
        // that prize() registered.
        assertEquals("00123", screen.numberInput.getText().toString());
        assertTrue(screen.prizeLayout.isShown());
        assertEquals("Tu decimo (00123) esta premiado con 4000€", screen.prizeText.getText().toString());
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Analytics");
        // The last Analytics log line is the event this check sent.
        assertEquals("event: Décimos / Comprobar décimo / Comprobando décimo individual", hits.get(hits.size() - 1).msg);

        screen.numberInput.setText("456");
        // The keyboard's search action runs the same check as the button.
        screen.numberInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals("Lastima, tu decimo (00456) no está premiado", screen.prizeText.getText().toString());
    }

    @Test
    public void aWrongNumberOrAFailedFetchShowsItsError() {
        // An error of 1 from the service means the number is not valid, which gets its own
        // message, unlike a general failure.
        FakeService.prize(123456, 0, 1);
        CompruebaFragment screen = openWithStatus(4);

        check(screen, "123456");
        assertEquals("Se ha producido un error al comprobar tu décimo, comprueba que el número introducido sea correcto",
                screen.prizeText.getText().toString());

        // No answer, a reply without its error code, and a "0" without its prize.
        FakeService.ANSWERS.put("888", "{\"numero\":888}");
        FakeService.ANSWERS.put("999", "{\"error\":\"0\"}");
        // 777 has no answer, so the fake service returns 404 and the fetch gives null.
        for (String number : new String[]{"777", "888", "999"}) {
            check(screen, number);
            // In all three cases the prize panel hides and the general error text shows.
            assertFalse(screen.prizeLayout.isShown());
            assertTrue(screen.errorLayout.isShown());
            assertEquals(activity.getString(R.string.error_general), screen.errorText.getText().toString());
        }

        // A check is left running while the phone turns, and the new screen must still come up.
        screen.checkButton.performClick();
        turnWhileLoading();
        assertTrue(fragment(CompruebaFragment.class).getView().isShown());
    }

    @Test
    public void withStatusFiveNoRequestIsMade() {
        CompruebaFragment screen = openWithStatus(5);
        // With status 5 the screen refuses before asking the service.
        check(screen, "123");

        // ASKED records every n the fake service received, so its absence proves no request was
        // made.
        assertFalse(FakeService.ASKED.contains("123"));
        assertTrue(screen.errorLayout.isShown());
        assertEquals("La comprobación de décimos no está disponible", screen.errorText.getText().toString());
    }

    @Test
    public void scanningAsksForTheCameraThenChecksTheTicketsNumber() {
        FakeService.prize(4536, 6000, 0);
        CompruebaFragment screen = openWithStatus(4);

        // Without the permission, the scan item first asks for CAMERA.
        shadowOf(activity).clickMenuItem(R.id.action_scan);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denial shows a message; a grant goes straight on to the scanner.
        answerCameraRequest(false);
        assertTrue(shows("No se ha concedido permiso a la cámara"));
        shadowOf(activity).clickMenuItem(R.id.action_scan);
        answerCameraRequest(true);
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // With the permission already held, the scan item opens the scanner without asking.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity).clickMenuItem(R.id.action_scan);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // The support library puts the fragment's index above the low 16 bits of a request started
        // from a fragment, so the mask recovers the fragment's own code, 0.
        assertEquals(0, scan.requestCode & 0xffff);
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "91025071150045360000"));
        settle();
        // The number is taken from the scanned code and then checked like a typed one.
        assertEquals("04536", screen.numberInput.getText().toString());
        assertEquals("Tu decimo (04536) esta premiado con 6000€", screen.prizeText.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_scan);
        scan = shadowOf(activity).getNextStartedActivityForResult();
        // A four-character code is refused with a dialog.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4536"));
        assertEquals("El código leido no se ajusta al de un décimo de loteria",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
