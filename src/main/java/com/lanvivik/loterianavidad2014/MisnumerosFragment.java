/*
 * Keeps a list of lottery tickets in the SQLite table "decimos", shows them in a list with a card
 * for the total spent and won, and lets the user add, edit and delete them. Tickets are added by
 * scanning a barcode (request 0) or through EditardecimoActivity (request 1). Every insert and
 * delete, each result from that activity and each change of sort order starts a new
 * LoadDecimosTask. That task runs loadDecimos on a worker thread, which queries the table and may
 * fetch a result per ticket over the network. It then calls refreshList on the UI thread. The
 * fields decimos, totalSpent and totalWon are written by the worker and read by refreshList, so
 * they are only consistent after onPostExecute. The activity preference "orderByNumber" controls
 * both the query's sort order and which sort item the options menu hides.
 */
package com.lanvivik.loterianavidad2014;

import android.support.v4.content.ContextCompat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import lottery.tickets.ApiUrls;
import lottery.tickets.LotteryDbHelper;
import lottery.tickets.Ticket;
import lottery.tickets.TicketAdapter;
import lottery.tickets.TicketFetcher;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.lanvivik.loterianavidad2014.utils.AnalyticsApplication;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MisnumerosFragment extends ListFragment {
    /**
     * JSON keys read from each result reply in loadDecimos; numero, timestamp and status are read
     * only so that a reply missing them throws and counts as an error.
     */
    public static String NUMERO_KEY = "numero";
    public static String PREMIO_KEY = "premio";
    public static String TIMESTAMP_KEY = "timestamp";
    public static String STATUS_KEY = "status";
    public static String ERROR_KEY = "error";
    /**
     * Both totals are reset to zero at the start of each load and summed row by row.
     */
    public Double totalWon;
    public Double totalSpent;
    public ArrayList<Ticket> decimos;
    public ListView listView;
    /**
     * Overwritten for each row fetched; "0" is the only value that lets a row count as a win.
     */
    public String errorCode;
    /**
     * Raw prize string for the current row, null when nothing was fetched; it is passed into each
     * Ticket.
     */
    public String prize;
    public CardView totalCard;
    public TextView spentText;
    public TextView wonText;
    public FloatingActionMenu fabMenu;
    /**
     * True from any scroll state change until the list goes idle; onScroll hides the menu button
     * only while it is set.
     */
    public boolean scrolling = false;

    /**
     * The load started last, cancelled when the fragment is destroyed.
     */
    public LoadDecimosTask loadDecimosTask;

    /**
     * Builds a fresh adapter from decimos on each call, so it must run on the UI thread after
     * loadDecimos has filled the list. Amounts use the default locale, so totalSpent 40.0 shows as
     * "40.00€" or "40,00€".
     */
    public void refreshList() {
        TicketAdapter adapter = new TicketAdapter(getContext(), decimos);
        listView.setAdapter(adapter);

        if (decimos.size() == 0) {
            totalCard.setVisibility(View.GONE);
        } else {
            totalCard.setVisibility(View.VISIBLE);
            spentText.setText(String.format("%.2f", totalSpent) + "\u20ac");
            // With drawStatus 0 no results are fetched, so "--" is shown instead of a zero total.
            wonText.setText((MainActivity.drawStatus != 0) ? String.format("%.2f", totalWon) + "\u20ac" : "--");
        }

        // Deletion asks for confirmation first; only the positive button reaches deleteDecimo.
        adapter.setDeleteListener(new TicketAdapter.OnTicketDeleteListener() {
            @Override
            public void onDelete(final Ticket t) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.borrar_decimo_title)
                        .setMessage(getString(R.string.borrar_decimo, t.getNumero()))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteDecimo(t);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        });
                builder.create().show();
            }
        });
        adapter.setSelectListener(new TicketAdapter.OnTicketSelectedListener() {
            @Override
            public void onSelect(Ticket t) {
                // Request code 1 makes onActivityResult reload the list when the edit screen
                // returns, whatever its result code.
                Intent intent = new Intent(getContext(), EditardecimoActivity.class);
                intent.putExtra("DECIMO", t);
                startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * Runs the delete on the calling thread, then reloads in the background.
     */
    public void deleteDecimo(Ticket t) {
        LotteryDbHelper dbHelper = new LotteryDbHelper(getContext());

        // Gets the data repository in write mode
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Matches on numero alone, so every row with that number is removed, whatever its other
        // columns hold.
        db.delete("decimos",
                "numero = ?",
                new String[]{t.getNumero()});
        dbHelper.close();
        new LoadDecimosTask(getContext()).execute();
    }

    /**
     * Writes one row and then reloads the list; apuesta is stored in the "jugado" column that
     * loadDecimos sums as money spent.
     */
    public void insertDecimo(String numero, String terminacion, String fraccion,
                             String serie, String apuesta, String sorteo) {
        String ano = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        LotteryDbHelper dbHelper = new LotteryDbHelper(getContext());

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("numero", numero);
        // Keeps the first three characters of the four-digit current year and replaces the last
        // one with the terminacion digit read from the barcode.
        values.put("ano", ano.substring(0, 3) + terminacion);
        values.put("fraccion", fraccion);
        values.put("serie", serie);
        values.put("jugado", apuesta);
        values.put("sorteo", sorteo);

        try {
            db.insertOrThrow(
                    "decimos",
                    null,
                    values);
        } catch (SQLiteConstraintException e) {
            Snackbar.make(getView(), "Décimo ya incorporado", Snackbar.LENGTH_LONG).show();
        }
        dbHelper.close();
        new LoadDecimosTask(getContext()).execute();
    }

    public void deleteAll() {
        LotteryDbHelper dbHelper = new LotteryDbHelper(getContext());

        // Gets the data repository in write mode
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The where clause "1" is true for every row, so the whole table is emptied.
        db.delete("decimos",
                "1",
                null);
        dbHelper.close();
        new LoadDecimosTask(getContext()).execute();
    }

    /**
     * Returns an open cursor; the caller must close it, as loadDecimos does once it has read every
     * row.
     */
    public Cursor queryDecimos() {
        LotteryDbHelper dbHelper = new LotteryDbHelper(getContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] projection;
        String sortOrder;

        // The preference defaults to true, so order by number applies until the user picks the
        // other item.
        boolean orderByNumber = getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("orderByNumber", true);

        if (orderByNumber) {
            projection = new String[]{
                    "numero",
                    "ano",
                    "fraccion",
                    "serie",
                    "jugado",
                    "sorteo",
                    "descripcion"
            };

            // Left empty so that the line after it gives plain "numero ASC".
            sortOrder = "";
        } else {
            projection = new String[]{
                    "numero",
                    "ano",
                    "fraccion",
                    "serie",
                    "jugado",
                    "sorteo",
                    "descripcion",
                    "substr(numero, 5, 5) as terminacion"
            };

            // Sorts by the last digit first and by number within it, so "01234" comes before
            // "00005" because 4 is less than 5.
            sortOrder = "terminacion ASC, ";
        }
        sortOrder = sortOrder + "numero ASC";

        Cursor c = db.query(
                "decimos",                                // The table to query
                projection,                               // The columns to return
                null,                                     // The columns for the WHERE clause
                null,                                     // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                sortOrder                                 // The sort order
        );

        return c;
    }

    /**
     * Called from doInBackground, so it runs off the UI thread and may make one network request
     * per row.
     */
    public void loadDecimos() {
        decimos = new ArrayList<Ticket>();
        totalSpent = 0.0;
        totalWon = 0.0;

        Cursor c = queryDecimos();
        c.moveToFirst();

        while(!c.isAfterLast()) {
            // Status 0 stays whenever no fetch is made, the fetch fails or errorCode is not "0".
            int status = 0;
            // Each row starts without a prize, so it never shows the one of the row before.
            prize = null;
            // Results are fetched only when drawStatus is neither 0 nor 5. Otherwise every row
            // keeps status 0.
            if (MainActivity.drawStatus != 0 && MainActivity.drawStatus != 5) {
                TicketFetcher fetcher = new TicketFetcher();
                // Integer.valueOf drops leading zeros before the number is appended to the URL, so
                // "00123" is sent as 123.
                JSONObject json = fetcher.fetchJson(ApiUrls.RESULTS_URL_PREFIX + Integer.valueOf(c.getString(0)));

                // A null reply leaves prize null and status 0, and that row adds nothing to
                // totalWon.
                if (json != null) {
                    try {
                        errorCode = json.getString(ERROR_KEY);
                        json.getString(NUMERO_KEY);
                        prize = json.getString(PREMIO_KEY);
                        json.getString(TIMESTAMP_KEY);
                        json.getString(STATUS_KEY);
                    } catch(JSONException e) {
                        // A reply that lacks a key counts as a failed fetch.
                        errorCode = getResources().getString(R.string.error_general);
                        e.printStackTrace();
                    }

                    // Status 1 marks a non-zero prize. Status 2 marks a zero prize, and only when
                    // drawStatus is 4.
                    if (errorCode.equals("0")) {
                        if (Integer.valueOf(prize) != 0) {
                            status = 1;
                        } else if (MainActivity.drawStatus == 4) {
                            status = 2;
                        }
                        // The prize is divided by 20 and multiplied by the amount played: a prize
                        // of 400 with 20 played adds 400, and with 5 played it adds 100.
                        totalWon += Double.valueOf(prize) / 20 * Double.valueOf(c.getString(4));
                    }
                } else {
                    errorCode = getResources().getString(R.string.error_general);
                }
            }
            // Added for every row, whether or not a result was fetched.
            totalSpent += Double.valueOf(c.getString(4));

            // Built from the first seven projection columns in order; the extra terminacion column
            // is used only for sorting.
            Ticket d = new Ticket(c.getString(0), c.getString(1), c.getString(2),
                    c.getString(3), c.getString(4), c.getString(5), prize, c.getString(6), status);
            decimos.add(d);

            c.moveToNext();
        }
        c.close();
    }

    // Call Back method  to get the Message form other Activity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 0 comes from the barcode scanner and request 1 from EditardecimoActivity; any
        // other code is ignored.
        switch (requestCode) {
            case 0:
        if (resultCode == Activity.RESULT_OK) {
            String contents = intent.getStringExtra("SCAN_RESULT");
            // Handle successful scan
            if (contents.length() == 20) {
                String numero = contents.substring(11, 16);
                String terminacion = contents.substring(4, 5);
                String fraccion = contents.substring(5, 7);
                String serie = contents.substring(7, 10);
                // Every scanned ticket is stored with an amount played of 20.
                String apuesta = "20";
                String sorteo = contents.substring(1, 4);
                insertDecimo(numero, terminacion, fraccion, serie, apuesta, sorteo);

                AnalyticsApplication.getInstance().trackEvent("Décimos", "Escanear décimo", "Nuevo décimo escaneado añadido a la lista");
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.app_splash);
                builder.setMessage("El código leido no se ajusta al de un décimo de loteria");
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Handle cancel
            Log.i("App", "Scan unsuccessful");
        }
        break;
            case 1:  //RequestCode 1
                new LoadDecimosTask(getContext()).execute();  // refresh the screen
                break;
        }
    }

    /**
     * Hides the sort item that is already in effect, so only the other order can be chosen;
     * onOptionsItemSelected invalidates the menu to swap them.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.misnumeros, menu);

        MenuItem item;
        boolean orderByNumber = getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("orderByNumber", true);

        if (orderByNumber) {
            item = menu.findItem(R.id.action_order_by_number);
        } else {
            item = menu.findItem(R.id.action_order_by_end);
        }
        item.setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_misnumeros, container, false);

        listView = (ListView) view.findViewById(android.R.id.list);
        totalCard = (CardView) view.findViewById(R.id.total_jugado_card_view);
        spentText = (TextView) view.findViewById(R.id.total_gastado);
        wonText = (TextView) view.findViewById(R.id.total_ganado);

        // Started here after the views are bound, because onPostExecute writes into listView and
        // the total card.
        new LoadDecimosTask(getContext()).execute();

        fabMenu = (FloatingActionMenu) view.findViewById(R.id.fab);
        FloatingActionButton scanButton = (FloatingActionButton) view.findViewById(R.id.menu_escanear);
        FloatingActionButton addButton = (FloatingActionButton) view.findViewById(R.id.menu_anadir);

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabMenu.close(true);

                // Without the camera permission, both branches request it with code 1001 and the
                // scanner is started only from onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            Manifest.permission.CAMERA)) {

                        requestPermissions(
                                new String[]{Manifest.permission.CAMERA},
                                1001);

                    } else {

                        requestPermissions(
                                new String[]{Manifest.permission.CAMERA},
                                1001);
                    }

                } else {
                    // Implicit scan intent in one-dimensional barcode mode; its result arrives in
                    // onActivityResult under request 0.
                    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                    intent.putExtra("SCAN_MODE", "ONE_D_MODE");
                    startActivityForResult(intent, 0);
                }
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabMenu.close(true);

                Intent intent = new Intent(getContext(), EditardecimoActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // The menu button is hidden only while a scroll is in progress and the list is
                // past its first item or fits on screen.
                if ((firstVisibleItem > 0 || visibleItemCount == totalItemCount ||
                        (totalItemCount < 0 && fabMenu.isShown())) && scrolling) {
                    fabMenu.hideMenuButton(true);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any state change marks scrolling; reaching idle shows the button again and
                // clears the flag.
                scrolling = true;
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    fabMenu.showMenuButton(true);
                    scrolling = false;
                }
            }
        });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_order_by_number:
                SharedPreferences.Editor edit = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                edit.putBoolean("orderByNumber", true);
                // commit writes the preference before the reload below reads it in queryDecimos on
                // the worker thread.
                edit.commit();

                // Rebuilds the menu so onCreateOptionsMenu hides the newly active sort item.
                getActivity().invalidateOptionsMenu();
                new LoadDecimosTask(getContext()).execute();
                return true;
            case R.id.action_order_by_end:
                edit = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                edit.putBoolean("orderByNumber", false);
                edit.commit();

                getActivity().invalidateOptionsMenu();
                new LoadDecimosTask(getContext()).execute();
                return true;
            case R.id.action_delete_all:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.borrar_decimo_title)
                        .setMessage(R.string.borrar_decimos)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Clears the table only once the user confirms.
                                deleteAll();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        });
                builder.create().show();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 1001, the camera request from the scan button, is handled.
        switch (requestCode) {
            case 1001: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Camera permission granted: start the scanner.
                    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                    // Unlike the scan button path, this intent is limited to this app's own
                    // package.
                    intent.setPackage(getActivity().getPackageName());
                    intent.putExtra("SCAN_MODE", "ONE_D_MODE");
                    startActivityForResult(intent, 0);
                } else {
                    // Camera permission denied: tell the user.
                    Snackbar snackbar = Snackbar
                            .make(getView(), "No se ha concedido permiso a la cámara", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                }
                return;
            }
        }
    }

    /**
     * Every task that reaches onPreExecute records itself in loadDecimosTask, so with overlapping
     * loads only the last one started is kept there.
     */
    public class LoadDecimosTask extends AsyncTask<Void, Void, Void> {
        public Context context;
        public ProgressDialog progressDialog;

        /**
         * The context is used for the progress dialog, so it must be an activity context that is
         * still alive when the task starts.
         */
        public LoadDecimosTask(Context context) {
            this.context = context;
        }

        @Override
        public Void doInBackground(Void... params) {
            loadDecimos();
            return null;
        }

        @Override
        public void onPostExecute(Void param) {
            super.onPostExecute(param);

            // The list and totals are refreshed first, and only then is the blocking dialog
            // removed.
            refreshList();

            progressDialog.dismiss();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Not cancelable, so the user waits for the whole load, including every network fetch.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Cargando");
            progressDialog.setCancelable(false);
            progressDialog.show();
            loadDecimosTask = this;
        }
    }

    @Override
    public void onDestroy() {
        // A destroyed fragment has no context or views left for the load to use.
        if (loadDecimosTask != null) {
            // cancel(true) may interrupt the worker thread, and a cancelled AsyncTask skips
            // onPostExecute, so refreshList is not reached.
            loadDecimosTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen view to analytics each time the fragment resumes.
        AnalyticsApplication.getInstance().trackScreen("Mis números");
    }
}
