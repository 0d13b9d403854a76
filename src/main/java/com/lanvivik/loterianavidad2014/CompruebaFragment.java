/*
 * Lets the user check one lottery ticket number, typed in or read from a barcode scan, against the
 * results service. The editor's search action, the check button and a 20-character scan result in
 * onActivityResult each set ticketNumber and ticketNumberValue, then start a CheckTicketTask. The
 * task hides the prize and error panels and shows progress, then fetches JSON off the main thread.
 * When it finishes it shows a prize line, a lookup-error line or a general error panel. It skips
 * the fetch when MainActivity.drawStatus, which DirectoFragment's load writes, equals 5. The scan
 * menu item asks for camera permission with request code 1000 and launches the scanner with
 * request code 0, and both callbacks below match on those codes.
 */
package com.lanvivik.loterianavidad2014;

import android.support.v4.content.ContextCompat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lottery.tickets.ApiUrls;
import lottery.tickets.TicketFetcher;

import com.lanvivik.loterianavidad2014.utils.AnalyticsApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class CompruebaFragment extends Fragment {
    /**
     * Keys of the JSON object returned for a single number; each key is read in
     * CheckTicketTask.doInBackground.
     */
    public static String NUMBER_KEY = "numero";
    public static String PRIZE_KEY = "premio";
    public static String TIMESTAMP_KEY = "timestamp";
    public static String STATUS_KEY = "status";
    public static String ERROR_KEY = "error";

    /**
     * Zero-padded text of the number, used in the messages shown to the user. ticketNumberValue
     * holds the same number parsed to an int, so "00045" becomes 45, and the request URL is built
     * from it.
     */
    public String ticketNumber;
    public int ticketNumberValue;

    public TextView statusText;
    public EditText numberInput;
    public Button checkButton;
    public RelativeLayout prizeLayout;
    public TextView prizeText;
    public RelativeLayout progressLayout;
    public RelativeLayout errorLayout;
    public TextView errorText;

    /**
     * The check started last, cancelled when the fragment is destroyed.
     */
    public CheckTicketTask checkTicketTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_comprueba, container, false);

        statusText = (TextView) rootView.findViewById(R.id.comprueba_text);
        // Shows the status text that DirectoFragment's task last stored in
        // MainActivity.drawStatusText. It is read once, when the view is created, so later updates
        // do not appear here until the view is rebuilt.
        statusText.setText(MainActivity.drawStatusText);
        numberInput = (EditText) rootView.findViewById(R.id.comprueba_numero);
        checkButton = (Button) rootView.findViewById(R.id.comprueba_accion);
        prizeLayout = (RelativeLayout) rootView.findViewById(R.id.premio);
        prizeText = (TextView) rootView.findViewById(R.id.premio_text);
        progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress);
        errorLayout = (RelativeLayout) rootView.findViewById(R.id.error_general);
        errorText= (TextView) rootView.findViewById(R.id.error);

        // Pressing the keyboard's search key runs the same steps as the check button, but sends no
        // analytics event. It returns true only for that action, so other editor actions keep
        // their default handling.
        numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Focus moves to the input first so getCurrentFocus has a view whose window
                    // token can be used to hide the soft keyboard.
                    numberInput.requestFocus();
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(getActivity().getCurrentFocus()
                                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    ticketNumber = numberInput.getText().toString();
                    // Left-pads with zeros to five characters: "45" needs 5 - 2 = 3 zeros, giving
                    // "00045", and the padded text is written back to the field. Empty input
                    // becomes "00000", and longer input is kept as typed.
                    if (ticketNumber.length() < 5) {
                        String temp = "";
                        for (int i = 0; i < 5 - ticketNumber.length(); i++) {
                            temp += "0";
                        }
                        ticketNumber = temp + ticketNumber;
                        numberInput.setText(ticketNumber);
                    }
                    // Parsing drops the padding again, so "00045" gives 45.
                    ticketNumberValue = Integer.parseInt(ticketNumber);
                    new CheckTicketTask().execute();
                    handled = true;
                }
                return handled;
            }
        });

        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as the search-key handler above, followed by an analytics event that
                // only this path sends.
                numberInput.requestFocus();
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(getActivity().getCurrentFocus()
                                .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                ticketNumber = numberInput.getText().toString();
                if (ticketNumber.length() < 5) {
                    String temp = "";
                    for (int i = 0; i < 5 - ticketNumber.length(); i++) {
                        temp += "0";
                    }
                    ticketNumber = temp + ticketNumber;
                    numberInput.setText(ticketNumber);
                }
                ticketNumberValue = Integer.parseInt(ticketNumber);
                new CheckTicketTask().execute();
                AnalyticsApplication.getInstance().trackEvent("Décimos", "Comprobar décimo", "Comprobando décimo individual");
            }
        });

        return rootView;
    }

    /**
     * Passes its outcome through the prize and message fields, not through the AsyncTask result
     * type. message ends up holding the server's error code ("0", "1" or another) or a local
     * string from the resources.
     */
    public class CheckTicketTask extends AsyncTask<Void, Void, Void> {
        public String prize;
        public String message;

        @Override
        public Void doInBackground(Void... params) {
            // Uses the status stored by DirectoFragment's last completed summary load. Status 5
            // skips the network call, and the status_5 text is shown in the error panel instead.
            if (MainActivity.drawStatus != 5) {
                TicketFetcher fetcher = new TicketFetcher();
                // The URL is the results prefix followed by the unpadded number, so "00045" is
                // requested as prefix + "45".
                JSONObject result = fetcher.fetchJson(ApiUrls.RESULTS_URL_PREFIX + ticketNumberValue);
                if (result != null) {
                    try {
                        // error is read before prize so the catch below can tell which one was
                        // missing. The remaining reads only require their keys to exist, and their
                        // values are not kept.
                        message = result.getString(ERROR_KEY);
                        result.getString(NUMBER_KEY);
                        prize = result.getString(PRIZE_KEY);
                        result.getString(TIMESTAMP_KEY);
                        result.getString(STATUS_KEY);
                    } catch (JSONException e) {
                        // Without its error code, or without the prize that code "0" needs, the
                        // reply counts as a failed fetch.
                        if (message == null || prize == null && message.equals("0")) {
                            message = getResources().getString(R.string.error_general);
                        }
                        e.printStackTrace();
                    }
                } else {
                    // A null reply from the fetcher is handled the same way as a reply that cannot
                    // be read.
                    message = getResources().getString(R.string.error_general);
                }
            } else {
                message = getResources().getString(R.string.status_5);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground. A message of "0" shows the prize panel
            // with a prize or no-prize line, and "1" shows the prize panel with a lookup-error
            // line. Any other value, including the local error and status_5 strings, is shown as
            // it is in the error panel.
            progressLayout.setVisibility(View.GONE);
            String text;
            if (message.equals("0")) {
                prizeLayout.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                if (Integer.parseInt(message) == 0) {
                    // prize must be an integer string at this point: "0" gives the no-prize line,
                    // and "20" gives "... esta premiado con 20€".
                    if (Integer.parseInt(prize) != 0) {
                        text = "Tu decimo (" + ticketNumber + ") esta premiado con " + prize + "€";
                    } else {
                        text = "Lastima, tu decimo (" + ticketNumber + ") no está premiado";
                    }
                } else {
                    text = "Ocurrió un error consultando tu número (" + ticketNumber + "), comprueba que hayas introducido bien el número";
                }
                prizeText.setText(text);
            } else if (message.equals("1")) {
                errorLayout.setVisibility(View.GONE);
                prizeLayout.setVisibility(View.VISIBLE);
                text = "Se ha producido un error al comprobar tu décimo, comprueba que el número introducido sea correcto";
                prizeText.setText(text);
            } else {
                errorLayout.setVisibility(View.VISIBLE);
                prizeLayout.setVisibility(View.GONE);
                text = message;
                errorText.setText(text);
            }
            super.onPostExecute(aVoid);
        }

        @Override
        public void onPreExecute() {
            // Runs on the main thread when execute is called, so the progress panel shows before
            // the background fetch starts.
            prizeLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            checkTicketTask = this;
            super.onPreExecute();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 0 is the scanner started from the menu item or after the camera permission
        // is granted.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                // Only 20-character scan results are accepted, and characters 11 to 15 are taken
                // as the ticket number. Any other length shows a dialog and starts no check.
                if (contents.length() == 20) {
                    numberInput.setText(contents.substring(11, 16));
                    ticketNumberValue = Integer.parseInt(contents.substring(11, 16));
                    // ticketNumber keeps the leading zeros, so the result text shows "04536" as
                    // the input field does.
                    ticketNumber = contents.substring(11, 16);
                    Integer.parseInt(contents.substring(5, 7));
                    Integer.parseInt(contents.substring(7, 10));
                    new CheckTicketTask().execute();
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(R.string.app_splash);
                    dialog.setMessage("El código leido no se ajusta al de un décimo de loteria");
                    dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    dialog.show();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("App", "Scan unsuccessful");
            }
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // setHasOptionsMenu in onCreateView is what makes this callback run and add the scan item.
        inflater.inflate(R.menu.comprueba, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_scan:
                // Without camera permission the scan waits: the permission is requested with code
                // 1000, and onRequestPermissionsResult starts the scanner if it is granted.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            Manifest.permission.CAMERA)) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 1000);
                    } else {
                        // No explanation needed, we can request the permission.
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 1000);
                    }
                } else {
                    // Asks the scanner for one-dimensional barcodes; its reply arrives in
                    // onActivityResult with request code 0.
                    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                    intent.putExtra("SCAN_MODE", "ONE_D_MODE");
                    startActivityForResult(intent, 0);
                }
                // Returns true for the scan item whether the scanner started or a permission
                // request was made.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1000 matches the camera request made by the scan menu item.
        switch (requestCode) {
            case 1000: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                    // This intent is limited to the app's own package, so it resolves only to a
                    // scan activity declared in this app.
                    intent.setPackage(getActivity().getPackageName());
                    intent.putExtra("SCAN_MODE", "ONE_D_MODE");
                    startActivityForResult(intent, 0);
                } else {
                    // A denial, or the empty result array of a cancelled request, shows a snackbar
                    // on the fragment's view and starts no scan.
                    Snackbar.make(getView(), "No se ha concedido permiso a la cámara", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    Log.d("PERMISSOS", "SIN PERMISOS");
                }
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // A destroyed fragment has no resources left for the check to use.
        if (checkTicketTask != null) {
            checkTicketTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports a screen view each time the fragment resumes, not only when it is first shown.
        AnalyticsApplication.getInstance().trackScreen("Comprobar décimo");
    }
}
