/*
 * Loads the draw summary from the results service and shows the draw status, the last update time
 * and the drawn numbers in five grids. A LiveDrawTask starts each time the view is created and
 * again from the update menu item. The task hides the results and shows a progress bar, then
 * fetches and parses JSON off the main thread into display strings and adapters. Finally it fills
 * the views, or shows a fixed error message. Along the way it stores the status code and its text
 * in MainActivity.drawStatus and drawStatusText, which CompruebaFragment reads to show the status
 * and to skip checks when the code is 5. The PDF button opens ApiUrls.PDF_URL and is shown only
 * when the status code is 4.
 */
package com.lanvivik.loterianavidad2014;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import lottery.tickets.ApiUrls;
import lottery.tickets.TicketFetcher;

import com.lanvivik.loterianavidad2014.utils.AnalyticsApplication;
import com.lanvivik.loterianavidad2014.utils.CustomGridView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectoFragment extends Fragment {

    /**
     * Keys of the summary JSON. numero1 to numero13 hold the drawn numbers, which fill the five
     * grids as 1, 1, 1, 2 and 8 entries.
     */
    public static String NUMBER13_KEY = "numero13";
    public static String PDF_LIST_KEY = "listaPDF";
    public static String AUDIO_URL_KEY = "urlAudio";
    public static String ERROR_KEY = "error";
    public static String TIMESTAMP_KEY = "timestamp";
    public static String STATUS_KEY = "status";
    public static String NUMBER1_KEY = "numero1";
    public static String NUMBER2_KEY = "numero2";
    public static String NUMBER3_KEY = "numero3";
    public static String NUMBER4_KEY = "numero4";
    public static String NUMBER5_KEY = "numero5";
    public static String NUMBER6_KEY = "numero6";
    public static String NUMBER7_KEY = "numero7";
    public static String NUMBER8_KEY = "numero8";
    public static String NUMBER9_KEY = "numero9";
    public static String NUMBER10_KEY = "numero10";
    public static String NUMBER11_KEY = "numero11";
    public static String NUMBER12_KEY = "numero12";


    /**
     * Views bound in onCreateView and changed only by LiveDrawTask's main-thread callbacks.
     */
    public TextView timestampView;
    public TextView statusView;
    public Button pdfButton;
    public CustomGridView firstPrizeGrid;
    public CustomGridView secondPrizeGrid;
    public CustomGridView thirdPrizeGrid;
    public CustomGridView fourthPrizeGrid;
    public CustomGridView fifthPrizeGrid;
    public ProgressBar progressBar;
    public ScrollView scrollView;
    public TextView errorView;

    /**
     * The load started last, cancelled when the fragment is destroyed.
     */
    public LiveDrawTask liveDrawTask;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them, for
     * example after a configuration change.
     */
    public DirectoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_directo, container, false);

        timestampView = (TextView) rootView.findViewById(R.id.timestamp);
        statusView = (TextView) rootView.findViewById(R.id.status);
        pdfButton = (Button) rootView.findViewById(R.id.lista_pdf);
        firstPrizeGrid = (CustomGridView) rootView.findViewById(R.id.gordo);
        secondPrizeGrid = (CustomGridView) rootView.findViewById(R.id.segundo);
        thirdPrizeGrid = (CustomGridView) rootView.findViewById(R.id.tercero);
        fourthPrizeGrid = (CustomGridView) rootView.findViewById(R.id.cuartos);
        fifthPrizeGrid = (CustomGridView) rootView.findViewById(R.id.quintos);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        scrollView = (ScrollView) rootView.findViewById(R.id.scroll);
        errorView = (TextView) rootView.findViewById(R.id.error_general);

        pdfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with a URI lets the system choose an app that can open the PDF list
                // address.
                Uri uri = Uri.parse(ApiUrls.PDF_URL);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(browserIntent);
            }
        });

        // Starts a load every time the view is created, so coming back to this fragment fetches
        // the data again.
        new LiveDrawTask().execute();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // setHasOptionsMenu in onCreateView is what makes this callback run and add the update
        // item.
        inflater.inflate(R.menu.directo, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_update:
                // The update item starts a new load, and its onPreExecute makes liveDrawTask refer
                // to it.
                new LiveDrawTask().execute();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Results are kept in fields that onPostExecute reads. error decides which branch is shown,
     * and the strings and adapters are set only if parsing gets as far as them.
     */
    public class LiveDrawTask extends AsyncTask<Void, Void, Void> {

        public String lastUpdate;
        public String statusText;
        public String error;

        public SimpleAdapter firstPrizeAdapter;
        public SimpleAdapter secondPrizeAdapter;
        public SimpleAdapter thirdPrizeAdapter;
        public SimpleAdapter fourthPrizeAdapter;
        public SimpleAdapter fifthPrizeAdapter;

        /**
         * Stays 0 when the reply is missing or parsing stops before the status is read.
         * onPostExecute reads it only when error is "0".
         */
        public int statusCode;

        @Override
        public Void doInBackground(Void... params) {
            // A null result from fetchJson and a parse failure both end with error set to the
            // error_general text.
            TicketFetcher fetcher = new TicketFetcher();
            JSONObject result = fetcher.fetchJson(ApiUrls.SUMMARY_URL);
            if (result != null) {
                try {
                    // Read first. A missing key below turns it into the local error text.
                    error = result.getString(ERROR_KEY);

                    // The timestamp is in seconds, and multiplying by 1000 gives the milliseconds
                    // Date expects, so "1000" becomes 1,000,000 ms. SimpleDateFormat formats it in
                    // the device's default time zone.
                    String timestamp = result.getString(TIMESTAMP_KEY);
                    long unix = Long.parseLong(timestamp);
                    Date time = new Date(unix * 1000);
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    lastUpdate = sdf.format(time);

                    // Codes 0 to 5 each map to their own text, and any other code gets
                    // status_error. A non-numeric status throws NumberFormatException, which the
                    // handler below treats as a failed fetch.
                    statusCode = Integer.valueOf(result.getString(STATUS_KEY));
                    switch (statusCode) {
                        case 0:
                            statusText = getResources().getString(R.string.status_0);
                            break;
                        case 1:
                            statusText = getResources().getString(R.string.status_1);
                            break;
                        case 2:
                            statusText = getResources().getString(R.string.status_2);
                            break;
                        case 3:
                            statusText = getResources().getString(R.string.status_3);
                            break;
                        case 4:
                            statusText = getResources().getString(R.string.status_4);
                            break;
                        case 5:
                            statusText = getResources().getString(R.string.status_5);
                            break;
                        default:
                            statusText = getResources().getString(R.string.status_error);
                            break;
                    }
                    // Stored before the numbers are parsed, so a reply that fails later in the
                    // numbers still updates the shared status that CompruebaFragment reads, while
                    // this fragment shows its error panel.
                    MainActivity.drawStatus = statusCode;
                    MainActivity.drawStatusText = statusText;

                    // Each grid gets a list of one-key maps. SimpleAdapter copies each map's
                    // "numero" value into the numero_premiado view of a grid_item row.
                    List<Map<String, String>> firstPrizeData = new ArrayList<Map<String, String>>();
                    HashMap<String, String> firstPrizeItem = new HashMap<String, String>();
                    // A value of "-1" shows the no_extraido text. Any other value is right-aligned
                    // to five characters with spaces, and the spaces become zeros: "123" becomes "
                    // 123" and then "00123". Values longer than five characters are kept whole.
                    firstPrizeItem.put("numero", result.getString(NUMBER1_KEY).equals("-1") ? getResources().getString(R.string.no_extraido) : String.format("%1$5s", result.getString(NUMBER1_KEY)).replace(' ', '0'));
                    firstPrizeData.add(firstPrizeItem);
                    // from and to are shared by all five adapters and must stay the same length,
                    // one view id per key.
                    String[] from = {"numero"};
                    int[] to = {R.id.numero_premiado};
                    firstPrizeAdapter = new SimpleAdapter(getActivity(), firstPrizeData, R.layout.grid_item, from, to);

                    List<Map<String, String>> secondPrizeData = new ArrayList<Map<String, String>>();
                    HashMap<String, String> secondPrizeItem = new HashMap<String, String>();
                    secondPrizeItem.put("numero", result.getString(NUMBER2_KEY).equals("-1") ? getResources().getString(R.string.no_extraido) : String.format("%1$5s", result.getString(NUMBER2_KEY)).replace(' ', '0'));
                    secondPrizeData.add(secondPrizeItem);
                    secondPrizeAdapter = new SimpleAdapter(getActivity(), secondPrizeData, R.layout.grid_item, from, to);

                    List<Map<String, String>> thirdPrizeData = new ArrayList<Map<String, String>>();
                    HashMap<String, String> thirdPrizeItem = new HashMap<String, String>();
                    thirdPrizeItem.put("numero", result.getString(NUMBER3_KEY).equals("-1") ? getResources().getString(R.string.no_extraido) : String.format("%1$5s", result.getString(NUMBER3_KEY)).replace(' ', '0'));
                    thirdPrizeData.add(thirdPrizeItem);
                    thirdPrizeAdapter = new SimpleAdapter(getActivity(), thirdPrizeData, R.layout.grid_item, from, to);

                    // The fourth-prize grid takes two numbers, numero4 then numero5.
                    List<Map<String, String>> fourthPrizeData = new ArrayList<Map<String, String>>();
                    HashMap<String, String> fourthPrizeItem1 = new HashMap<String, String>();
                    fourthPrizeItem1.put("numero", result.getString(NUMBER4_KEY).equals("-1") ? getResources().getString(R.string.no_extraido) : String.format("%1$5s", result.getString(NUMBER4_KEY)).replace(' ', '0'));
                    fourthPrizeData.add(fourthPrizeItem1);
                    HashMap<String, String> fourthPrizeItem2 = new HashMap<String, String>();
                    fourthPrizeItem2.put("numero", result.getString(NUMBER5_KEY).equals("-1") ? getResources().getString(R.string.no_extraido) : String.format("%1$5s", result.getString(NUMBER5_KEY)).replace(' ', '0'));
                    fourthPrizeData.add(fourthPrizeItem2);
                    fourthPrizeAdapter = new SimpleAdapter(getActivity(), fourthPrizeData, R.layout.grid_item, from, to);

                    // The fifth-prize grid takes eight numbers, numero6 to numero13 in that order.
                    List<Map<String, String>> fifthPrizeData = new ArrayList<Map<String, String>>();
                    HashMap<String, String> fifthPrizeItem1 = new HashMap<String, String>();
                    fifthPrizeItem1.put("numero", result.getString(NUMBER6_KEY).equals("-1") ? getResources().getString(R.string.no_extraido) : String.format("%1$5s", result.getString(NUMBER6_KEY)).replace(' ', '0'));
                    fifthPrizeData.add(fifthPrizeItem1);
                    HashMap<String, String> fifthPrizeItem2 = new HashMap<String, String>();
                    fifthPrizeItem2.put("numero", result.getString(NUMBER7_KEY).equals("-1") ? getResources().getString(R.string.no_extraido) : String.format("%1$5s", result.getString(NUMBER7_KEY)).replace(' ', '0'));
                    fifthPrizeData.add(fifthPrizeItem2);
                    HashMap<String, String> fifthPrizeItem3 = new HashMap<String, String>();
                    fifthPrizeItem3.put("numero", result.getString(NUMBER8_KEY).equals("-1") ? getResources().getString(R.string.no_extraido) : String.format("%1$5s", result.getString(NUMBER8_KEY)).replace(' ', '0'));
                    fifthPrizeData.add(fifthPrizeItem3);
                    HashMap<String, String> fifthPrizeItem4 = new HashMap<String, String>();
                    fifthPrizeItem4.put("numero", result.getString(NUMBER9_KEY).equals("-1") ? getResources().getString(R.string.no_extraido) : String.format("%1$5s", result.getString(NUMBER9_KEY)).replace(' ', '0'));
                    fifthPrizeData.add(fifthPrizeItem4);
                    HashMap<String, String> fifthPrizeItem5 = new HashMap<String, String>();
                    fifthPrizeItem5.put("numero", result.getString(NUMBER10_KEY).equals("-1") ? getResources().getString(R.string.no_extraido) : String.format("%1$5s", result.getString(NUMBER10_KEY)).replace(' ', '0'));
                    fifthPrizeData.add(fifthPrizeItem5);
                    HashMap<String, String> fifthPrizeItem6 = new HashMap<String, String>();
                    fifthPrizeItem6.put("numero", result.getString(NUMBER11_KEY).equals("-1") ? getResources().getString(R.string.no_extraido) : String.format("%1$5s", result.getString(NUMBER11_KEY)).replace(' ', '0'));
                    fifthPrizeData.add(fifthPrizeItem6);
                    HashMap<String, String> fifthPrizeItem7 = new HashMap<String, String>();
                    fifthPrizeItem7.put("numero", result.getString(NUMBER12_KEY).equals("-1") ? getResources().getString(R.string.no_extraido) : String.format("%1$5s", result.getString(NUMBER12_KEY)).replace(' ', '0'));
                    fifthPrizeData.add(fifthPrizeItem7);
                    HashMap<String, String> fifthPrizeItem8 = new HashMap<String, String>();
                    fifthPrizeItem8.put("numero", result.getString(NUMBER13_KEY).equals("-1") ? getResources().getString(R.string.no_extraido) : String.format("%1$5s", result.getString(NUMBER13_KEY)).replace(' ', '0'));
                    fifthPrizeData.add(fifthPrizeItem8);
                    fifthPrizeAdapter = new SimpleAdapter(getActivity(), fifthPrizeData, R.layout.grid_item, from, to);

                    result.getString(PDF_LIST_KEY);
                    result.getString(AUDIO_URL_KEY);

                } catch (JSONException | NumberFormatException e) {
                    // A reply that lacks a key, or holds a non-numeric timestamp or status, counts
                    // as a failed fetch, so onPostExecute shows the error message and no partial
                    // results.
                    error = getResources().getString(R.string.error_general);
                    e.printStackTrace();
                }
            } else {
                error = getResources().getString(R.string.error_general);
            }
            return null;
        }


        @Override
        public void onPostExecute(Void aVoid) {
            // Only the server's error code "0" fills in the results. The local error_general text
            // and any other server code reach the else branch, which shows a fixed message and not
            // the error value.
            if (error.equals("0")) {
                // Status code 4 is the only case that shows the PDF button; every other code hides
                // it.
                if (statusCode == 4) {
                    pdfButton.setVisibility(View.VISIBLE);
                } else {
                    pdfButton.setVisibility(View.GONE);
                }

                scrollView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                // The last_update label and the formatted time are joined with one space.
                timestampView.setText(getResources().getString(R.string.last_update) + " " + lastUpdate);
                statusView.setText(statusText);
                // Adapters are set only on success, so after a failed load the grids keep their
                // earlier contents while the scroll view is hidden.
                firstPrizeGrid.setAdapter(firstPrizeAdapter);
                secondPrizeGrid.setAdapter(secondPrizeAdapter);
                thirdPrizeGrid.setAdapter(thirdPrizeAdapter);
                fourthPrizeGrid.setAdapter(fourthPrizeAdapter);
                fifthPrizeGrid.setAdapter(fifthPrizeAdapter);
            } else {
                progressBar.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                errorView.setText("Ups.. Hay un error en el servicio proveedor de datos. Inténtelo de nuevo pasados unos minutos.");
            }
            super.onPostExecute(aVoid);
        }

        @Override
        public void onPreExecute() {
            // Runs on the main thread when execute is called, so old results are hidden and the
            // progress bar shows before the fetch begins.
            scrollView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            liveDrawTask = this;
            super.onPreExecute();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // A destroyed fragment has no resources or views left for the load to use.
        if (liveDrawTask != null) {
            liveDrawTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports a screen view on every resume, as CompruebaFragment does for its own screen.
        AnalyticsApplication.getInstance().trackScreen("En directo");
    }
}
