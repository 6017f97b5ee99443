package com.alronia.billfreeMerchant.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alronia.billfreeMerchant.app.util.AppUtils;
import com.alronia.billfreeMerchant.app.data.BillContract;
import com.alronia.billfreeMerchant.app.data.BillListAdapter;
import com.alronia.billfreeMerchant.app.data.BillSyncer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows bills from the local content provider and syncs them with the server through one loader
 * id. The "fetch_mode" bundle value picks the direction: 1 asks for bills after the highest stored
 * ids, 2 asks for bills before the lowest stored ids.
 */
public class BillListFragment extends Fragment implements LoaderManager.LoaderCallbacks{
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private int loaderId =1;
    /**
     * Holds the last response the loader delivered. onStartLoading redelivers it instead of
     * calling the server, so each new fetch must set it to null first.
     */
    private String cachedResponse = null;
    public int highestBillId = 0;
    public int highestTempBillId = 0;
    public static Boolean permissionGranted = false;
    JSONObject lastJson = null;
    /**
     * Blocks scroll-triggered fetches. It is set after each scroll fetch, when a response has both
     * arrays empty, and when fewer than 20 rows are shown. Any scroll-state change clears it.
     */
    Boolean reachedEnd = false;
    private int itemCount, lastVisible;
    /**
     * A fetch of older bills starts when the last visible position is within this many items of
     * the end. For example, with 20 items and a threshold of 1, reaching position 19 gives 20 <=
     * 20, so a fetch starts.
     */
    private int prefetchThreshold = 1;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Only a swipe refresh shows the "No new bill" toast. onResume and each handled reply clear
     * this flag, so the automatic fetch on start and scroll fetches stay silent.
     */
    Boolean refreshRequested = false;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_merchant_bill,
                container, false);

        return rootView;


    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((FloatingActionButton) view.findViewById(R.id.fab)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {



            }
        });

        // get a reference to the recyclerView
        recyclerView = (RecyclerView)view.findViewById(R.id.my_recycler_view);
        // get a reference to the SwipeRefreshLayout
        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefreshLayout);

        // the below code handles data loading when the page is scrolled down.

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //reached end of list and again scrolled, so new fetches can be made
                reachedEnd = false;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // total number of items in list
                itemCount = layoutManager.getItemCount();
                // last visible item number
                lastVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

                //if there are no more fetches and the scrolled position has reached the threshold, then...
                if (!reachedEnd && (itemCount <= (lastVisible + prefetchThreshold))) {

                    //fetch and load older items
                    String selectionForActives=  "billType =? ";
                    String[] selectionArgsForActives = {"1"};
                    String selectionForTemp = "billType =? ";
                    String[] selectionArgsForTemp = {"0"};
                    // MIN(billId) is read separately for active bills (billType 1) and temp bills
                    // (billType 0). These lowest stored ids are the point the server pages back
                    // from.
                    Cursor cursorForActives  = getContext().getContentResolver().query(BillContract.BillTable.contentUri, new String[]{"MIN(billId)"}, selectionForActives, selectionArgsForActives, null);
                    Cursor cursorForTemp  = getContext().getContentResolver().query(BillContract.BillTable.contentUri, new String[]{"MIN(billId)"}, selectionForTemp, selectionArgsForTemp, null);
                    // A fetch starts only when both aggregate queries return a row. The cursors
                    // are closed either way.
                    if (cursorForActives.moveToFirst() && cursorForTemp.moveToFirst())  {
                        int lowestBillId = cursorForActives.getInt(0);
                        int lowestTempBillId = cursorForTemp.getInt(0);

                        Bundle queryBundle = new Bundle();
                        queryBundle.putInt("lowestBill", lowestBillId);
                        queryBundle.putInt("lowestTempBill", lowestTempBillId);
                        queryBundle.putInt("fetch_mode", 2);

                        //initializing the cache to blank with every new fetch, so new fetch happens instead of cached fetch
                        cachedResponse = null;

                        // initLoader on an existing loader reuses it and ignores the new bundle,
                        // so the new ids would never be sent. restartLoader makes a fresh loader
                        // from these args.
                        if (getLoaderManager().getLoader(loaderId) == null) {
                            getLoaderManager().initLoader(loaderId, queryBundle, BillListFragment.this);

                        } else {
                            getLoaderManager().restartLoader(loaderId, queryBundle, BillListFragment.this);

                        }
                    }
                    cursorForActives.close();
                    cursorForTemp.close();

                    //mark as reached end of list
                    reachedEnd = true;
                }

            }
        });
        // This leads to the first load: either directly, or through onRequestPermissionsResult
        // once the user answers the permission dialog.
        checkContactsPermission();



        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Must be set before the fetch so that handleResponse can show the "No new
                        // bill" toast.
                        refreshRequested = true;
                        checkContactsPermission();
                        // The spinner is hidden at once. The loader keeps running, and
                        // handleResponse hides the spinner again if it is showing.
                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }

                    }
                }
        );
    }

    /**
     * Asks the server for bills newer than the highest stored active and temp ids, and shows local
     * bills without waiting for the reply.
     */
    public void loadNewBills() {

        /** The code first checks the database to find out the highest bill ids.
         its using the selection parameter to retrieve highest 'ACTIVE' billid and highest 'TEMP' bill id.
         * selectionXXXForActives = used to get the active bills
         */
        String selectionForActives=  "billType =? ";
        String[] selectionArgsForActives = {"1"};
        Cursor cursorForActives  = getContext().getContentResolver().query(BillContract.BillTable.contentUri, new String[]{"MAX(billId)"}, selectionForActives, selectionArgsForActives, null);

        // selectionForTemps = used to get the temp bills
        String selectionForTemp = "billType =? ";
        String[] selectionArgsForTemp = {"0"};
        Cursor cursorForTemp  = getContext().getContentResolver().query(BillContract.BillTable.contentUri, new String[]{"MAX(billId)"}, selectionForTemp, selectionArgsForTemp, null);


            if (cursorForActives.moveToFirst() && cursorForTemp.moveToFirst()) {
                highestBillId = cursorForActives.getInt(0);
                highestTempBillId = cursorForTemp.getInt(0);

                /**  Calling the bill AsyncTaskLoader using LoaderManager with the fetch mode as 1 (fetch new bills)
                 * Loaders are used here, where the server is called asynchronously and fetch the bills in new threads.
                 * On response from server, onLoadFinished is automatically triggerred,
                 * which calls the handleResponse(switch cases) function to handle the JSON response from server.
                 * */
                Bundle queryBundle = new Bundle();
                queryBundle.putInt("highestBill", highestBillId);
                queryBundle.putInt("highestTempBill", highestTempBillId);
                queryBundle.putInt("fetch_mode", 1);

                //initializing the cache to blank with every new fetch, so new fetch happens instead of cached fetch
                cachedResponse = null;

                // Same rule as the scroll fetch: initLoader only when no loader exists yet, so the
                // new ids are always used.
                if (getLoaderManager().getLoader(loaderId) == null) {
                    getLoaderManager().initLoader(loaderId, queryBundle, this);

                } else {
                    getLoaderManager().restartLoader(loaderId, queryBundle, this);

                }


            }
            cursorForActives.close();
            cursorForTemp.close();
        // Local rows appear immediately. The list is rebuilt again only if the response carries
        // bills (case 30).
        showBillsFromDatabase();

    }

    /**
     * Receives the body from the loader. A null output comes from fetchBills after any exception
     * or a non-200 status, and it leaves the list unchanged.
     */
    public void handleResponse(Loader<String> loader, String output)
    {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }

        /** This function is triggerred by onLoadFinished. It also receives the response from the server.
         * Parsing the JSON response from server using a switch-case.
         *
         * case  30 :Bills are present and its sent in form of JsonArrays.
         * case  31 : No new bill available (also used when both arrays are empty).
         */


        try {
            if (output != null) {
                JSONObject json = new JSONObject(output);
                // getInt and getJSONArray throw when a key is missing, so a body without
                // "response", "billInfo" or "tempBills" is dropped with no change.
                int responseCode = json.getInt("response");

                // when both billInfo and tempBills are empty, there is nothing more to fetch
                Boolean isBillsInfoJsonEmpty = json.getJSONArray("billInfo").toString().equals("[]");
                Boolean isTempBillsJsonEmpty = json.getJSONArray("tempBills").toString().equals("[]");

                // Two empty arrays override whatever code the server sent and switch to the "no
                // new bill" path.
                if (isBillsInfoJsonEmpty && isTempBillsJsonEmpty) {
                    responseCode = 31;
                    reachedEnd = true;

                }

                switch (responseCode) {
                    // billInfo rows go to insertSyncedBills and tempBills rows to
                    // insertPostedBills. The list is rebuilt afterwards so the inserted rows show
                    // up. Codes other than 30 and 31 do nothing.
                    case 30: {
                        // inserting synced bills
                        if(!isBillsInfoJsonEmpty) {
                            JSONArray billInfoJsonArray = json.getJSONArray("billInfo");
                            BillSyncer syncer = new BillSyncer(getContext());
                            syncer.insertSyncedBills(billInfoJsonArray);
                        }
                        if(!isTempBillsJsonEmpty) {
                            JSONArray tempBillsJsonArray = json.getJSONArray("tempBills");
                            BillSyncer syncer = new BillSyncer(getContext());
                            syncer.insertPostedBills(tempBillsJsonArray);
                        }
                        showBillsFromDatabase();
                        break;
                    }
                    case 31: {
                        // Only a user-started refresh shows this toast. Automatic and scroll
                        // fetches stay silent.
                        if(refreshRequested) {
                            Toast.makeText(getContext(), "No new bill", Toast.LENGTH_SHORT).show();

                        }
                        break;
                    }

                }


            }
        } catch (JSONException e) {
        }
        refreshRequested = false;

    }

    /**
     * Each call makes a new layout manager and adapter, so the list goes back to the top. The
     * cursor is passed to the adapter and is not closed here.
     */
    public void showBillsFromDatabase() {
        /** This function loads and displays the bills from local database.
         * billColumns are called. RecyclerView is used to load and display the logs.
         */

        /** A start date filter is used here, taken as the selection parameter selectionForDate.
         */
        String selectionForDate = "billDate >=?";
        String[] selectionArgsForDate = {AppUtils.getStartDate(getContext())};
        Uri selectedBillsUri = BillContract.BillTable.contentUri;

        // Rows are sorted newest date first. Bills sharing a date are ordered by the higher billId
        // first.
        Cursor cursor = getContext().getContentResolver().query(selectedBillsUri, BillContract.billColumns, selectionForDate, selectionArgsForDate, "billDate DESC , billId DESC ");
        // Fewer than 20 rows is treated as the end of the list. No scroll fetch happens until the
        // scroll state changes.
        if (cursor.getCount() < 20) {
            reachedEnd = true;
        }
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);


        adapter = new BillListAdapter(getContext(), cursor, 1,  null);
        recyclerView.setAdapter(adapter);


    }

    /**
     * When online, local rows are shown and a fetch of newer bills starts. When offline, only
     * local rows are shown, along with a toast.
     */
    public void fetchBillsIfOnline() {
        /** AppUtils used as App Utilities class. Checks for the internet connectivity.
         * Loads bill if internet is available
         * else loads it from database
         */
        if (AppUtils.isNetworkAvailable(getContext())) {
            loadNewBills();
        } else {
            /** next to code is added for offline users, so that bills will be loaded from local database.
             */
            showBillsFromDatabase();

            Toast.makeText(getContext(), "No internet connectivity!", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public Loader<String> onCreateLoader(int id, final Bundle args) {

        if (id == loaderId) {

            /** This is where AsyncTaskLoader happens. AsyncTaskLoader is made as an anonymous class. AsyncTaskLoader can be initiated or restarted from anywhere in the program by calling it using loadermanager (getLoaderManager().restartLoader(......)).
             * fetchBills() does the major part here. It is initiated using loadInBackground
             * cacheAndDeliver is used to cache the response
             */
            return new AsyncTaskLoader(getContext()) {
                public String fetchBills() {
                    OutputStream os = null;
                    HttpURLConnection connection = null;

                    String result = null;
                    try {
                        JSONObject json = new JSONObject();
                        JSONObject jsonBfBill = new JSONObject();

                        // On a new key, accumulate acts like put. Example: mode 2 with lowest ids
                        // 40 and 7 sends bill_id 40, last_temp_bill_id 7, order "before" and
                        // temp_order "before".
                        json.accumulate("auth_token", SessionManager.getInstance(getContext()).getAuthToken());
                        json.accumulate("mode", "fetch");
                        jsonBfBill.accumulate("id","0");
                        json.accumulate("BfBills", jsonBfBill);
                        json.accumulate("temp_bill_id", "0");

                        if (args.getInt("fetch_mode") == 2) {
                            json.put("bill_id", args.getInt("lowestBill"));
                            json.put("last_temp_bill_id", args.getInt("lowestTempBill"));
                            json.put("order", "before");
                            json.accumulate("temp_order","before");
                        } else if (args.getInt("fetch_mode") == 1) {
                            json.put("bill_id", args.getInt("highestBill"));
                            json.put("last_temp_bill_id", args.getInt("highestTempBill"));
                            json.put("order", "after");
                            json.accumulate("temp_order","after");
                        }

                        String jsonString = json.toString();

                        String urlString = "https://api.example/m-api/bill";
                        URL url = new URL(urlString);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setDoOutput(true);
                        connection.setDoInput(true);
                        connection.setRequestMethod("POST");
                        connection.setConnectTimeout(60000);
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");

                        connection.connect();

                        os = new BufferedOutputStream(connection.getOutputStream());
                        os.write(jsonString.getBytes());
                        os.flush();

                        StringBuilder sb = new StringBuilder();

                        // check the HTTP Status
                        int httpResult = connection.getResponseCode();

                        // Any status other than 200 leaves result null. Each line is rejoined with
                        // "\n", so the body ends in a newline, which JSONObject accepts.
                        if (httpResult == HttpURLConnection.HTTP_OK) {
                            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                            String line = null;
                            while ((line = br.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                            br.close();
                            result = sb.toString();
                        }
                    } catch (Exception e) {
                        // Any failure, including a JSON error or I/O error, gives null, the same
                        // as a non-200 status.
                        return null;
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }

                    return result;

                }


                //caching the first response

                public void cacheAndDeliver(String result) {
                    // Every delivered value is stored, including null. A stored null means the
                    // next onStartLoading calls the server again.
                    cachedResponse = result;
                    super.deliverResult(result);
                }


                @Override
                public void deliverResult(Object data) {
                    cacheAndDeliver((String) data);
                }


                @Override
                public Object loadInBackground() {

                    return fetchBills();
                }

                @Override
                protected void onReset() {
                    super.onReset();
                    cancelLoad();
                }


                @Override
                protected void onStartLoading() {
                    super.onStartLoading();
                    if (cachedResponse != null) {
                        cacheAndDeliver(cachedResponse);

                    } else {
                        forceLoad();
                    }
                }


            };

        } else {
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object result) {
        handleResponse(loader, (String) result);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 1 matches checkContactsPermission. Bills are fetched whether or not
        // permission was granted. Only permissionGranted differs.
        if (requestCode == 1) {

            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // permission was granted
                permissionGranted = true;

            } else {

                // permission denied
                Toast.makeText(getContext(), "Permission not granted for Contacts", Toast.LENGTH_SHORT).show();
            }
                fetchBillsIfOnline();

        }


    }



    @Override
    public void onResume() {
        refreshRequested = false;
        super.onResume();
    }



    /**
     * If READ_CONTACTS is already held, this fetches straight away. Otherwise it asks for the
     * permission on API 23 and above, and the fetch follows in onRequestPermissionsResult.
     */
    private void checkContactsPermission() {
        if (ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(
                        new String[]{Manifest.permission.READ_CONTACTS},
                        1);
            }
        } else {
            permissionGranted = true;

            fetchBillsIfOnline();
        }
    }


}
