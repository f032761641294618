/*
 * Sends requests to the app's server from a started service and reports each reply by local
 * broadcast. The static executeRequest overloads pack the method, API path, JSON body as a string,
 * a caller-chosen action code, the activity id and optional records into an intent. onStartCommand
 * unpacks them, adds username and API key parameters when a user is present, and hands everything
 * to a ServerRequestTask with this service as listener. onServerResponse then broadcasts the
 * response code and body with the same action, activity id and records, and calls stopSelf with
 * the start id. A connectivity receiver, registered while the service exists, can refresh the
 * shared networkAvailable flag.
 */
package com.miletix.satprep;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ConnectivityReceiver;

public class MiletixService extends Service implements ServerRequestTask.ServerRequestListener {

    /**
     * Action that MiletixActivity registers its receiver for.
     */
    public static final String BROADCAST_SERVER_RESPONSE = "BROADCAST_SERVER_RESPONSE";

    /**
     * The action and activity id keys share their strings with DatabaseService's keys.
     */
    public static final String
    EXTRA_REQUEST_DATA = "EXTRA_REQUEST_DATA",
    EXTRA_REQUEST_METHOD = "EXTRA_REQUEST_METHOD",
    EXTRA_REQUEST_API = "EXTRA_REQUEST_API",
    EXTRA_ACTIVITY_ID = "EXTRA_ACTIVITY_ID",
    EXTRA_REQUEST_ACTION = "EXTRA_ACTION",
    EXTRA_RESPONSE_DATA = "EXTRA_RESPONSE_DATA",
    EXTRA_RESPONSE_CODE = "EXTRA_RESPONSE_CODE",
    EXTRA_DATABASE_RECORD = "EXTRA_DATABASE_RECORD";

    public static final String API_PARAM_USERNAME = "username";
    public static final String API_PARAM_KEY = "api_key";

    /**
     * Static, so it outlives any one service instance; it reads true until the first check says
     * otherwise.
     */
    private static boolean networkAvailable = true;
    private final BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onCreate()
    {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Unregistered in onDestroy, so connectivity changes are only received while the service
        // exists.
        registerReceiver(this.connectivityReceiver, filter);
    }

    @Override
    public void onDestroy()
    {
        Log.d("MiletixService", "MiletixServer shutting down");

        // Unregister network connectivity broadcast receiver
        unregisterReceiver(this.connectivityReceiver);
    }

    /**
     * Static entry point that makes the given service recheck the network.
     */
    public static void checkConnectivity(MiletixService server)
    {
        server.updateNetworkAvailability();
    }

    private void updateNetworkAvailability()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        boolean prevNetworkAvailable = networkAvailable;

        // No active network gives null, which counts as unavailable.
        networkAvailable = activeNetworkInfo != null && activeNetworkInfo.isAvailable();

        if (prevNetworkAvailable != networkAvailable)
            Log.d("MiletixService", "Network connectivity change: " + networkAvailable);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {

        // Get request data
        int requestMethod = intent.getIntExtra(EXTRA_REQUEST_METHOD, 0);
        String requestApi = intent.getStringExtra(EXTRA_REQUEST_API);
        String requestData = intent.getStringExtra(EXTRA_REQUEST_DATA);
        int requestAction = intent.getIntExtra(EXTRA_REQUEST_ACTION, 0);
        String requestActivityId = intent.getStringExtra(EXTRA_ACTIVITY_ID);

        ArrayList<DatabaseRecord> requestDatabaseRecords = intent.getParcelableArrayListExtra(
                EXTRA_DATABASE_RECORD);

        // Get user credentials
        List<NameValuePair> params = null;
        // With no user the parameter list stays null and the task gets no credentials.
        UserRecord user = App.getUser();
        if (user != null) {
            params = new LinkedList<>();
            params.add(new BasicNameValuePair(API_PARAM_USERNAME, user.username()));
            params.add(new BasicNameValuePair(API_PARAM_KEY, user.apiKey()));
        }

        // Parse JSON data
        JSONObject data;
        // executeRequest sends an empty string for a null body, which leaves data null; malformed
        // JSON also ends as null.
        if (requestData.length() > 0) {
            try {
                data = new JSONObject(requestData);
            } catch (JSONException e) {
                Log.e("MiletixService", "Error creating json object from string");
                data = null;
            }
        }
        else {
            data = null;
        }

        // The last four values line up with the positions onServerResponse reads from the callback
        // params.
        new ServerRequestTask(this).executeRequest(
                requestMethod,
                requestApi,
                params,
                data,
                null,
                requestAction,
                requestActivityId,
                requestDatabaseRecords,
                startId);

        // START_NOT_STICKY: if the process is killed, the service is not restarted unless new
        // start requests are pending.
        return Service.START_NOT_STICKY;
    }

    @Override public void onServerResponse(ServerRequestTask.ServerRequestInfo responseInfo) {

        int responseCode = responseInfo.getResponseCode();
        JSONObject respData = responseInfo.getResponseData();

        int responseAction = 0;
        // Callback params are read by position: 0 action, 1 activity id, 2 records, 3 start id.
        // Missing positions keep 0, null and null; onStartCommand always passes the start id.
        if (responseInfo.getCallbackParams().length > 0)
            responseAction = (Integer) responseInfo.getCallbackParams()[0];

        String responseActivityId = null;
        if (responseInfo.getCallbackParams().length > 1)
            responseActivityId = (String) responseInfo.getCallbackParams()[1];

        ArrayList<DatabaseRecord> responseDatabaseRecords = null;
        if (responseInfo.getCallbackParams().length > 2)
            responseDatabaseRecords = (ArrayList<DatabaseRecord>)
                    responseInfo.getCallbackParams()[2];

        // Without an activity id no broadcast is sent, but the service is still stopped below.
        if (responseActivityId != null) {

            // A missing response body is sent as an empty string.
            String respDataJson = (respData != null) ? respData.toString() : "";

            Intent intent = new Intent(BROADCAST_SERVER_RESPONSE);
            intent.putExtra(EXTRA_ACTIVITY_ID, responseActivityId);
            intent.putExtra(EXTRA_REQUEST_ACTION, responseAction);
            intent.putExtra(EXTRA_RESPONSE_CODE, responseCode);
            intent.putExtra(EXTRA_RESPONSE_DATA, respDataJson);
            intent.putParcelableArrayListExtra(EXTRA_DATABASE_RECORD, responseDatabaseRecords);

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        // Stops the service once the latest request it was started for has been answered.
        stopSelf((Integer) responseInfo.getCallbackParams()[3]);
    }

    public static void executeRequest(int requestMethod, String requestApi, JSONObject json,
                                      int requestAction, String requestActivityId,
                                      ArrayList<? extends DatabaseRecord> requestDatabaseRecords)
    {
        // A null body becomes an empty string, which onStartCommand treats as no body.
        String jsonStr = (json != null) ? json.toString() : "";

        Intent intent = new Intent(App.getContext(), MiletixService.class);
        intent.putExtra(EXTRA_REQUEST_METHOD, requestMethod);
        intent.putExtra(EXTRA_REQUEST_API, requestApi);
        intent.putExtra(EXTRA_REQUEST_DATA, jsonStr);
        intent.putExtra(EXTRA_REQUEST_ACTION, requestAction);
        intent.putExtra(EXTRA_ACTIVITY_ID, requestActivityId);
        intent.putParcelableArrayListExtra(EXTRA_DATABASE_RECORD, requestDatabaseRecords);

        App.getContext().startService(intent);
    }

    public static void executeRequest(int requestMethod, String requestApi, JSONObject json,
                                      int requestAction, String requestActivityId,
                                      DatabaseRecord requestDatabaseRecord)
    {
        // A single record is sent as a one-item list.
        ArrayList<DatabaseRecord> records = new ArrayList<>();
        records.add(requestDatabaseRecord);

        executeRequest(requestMethod, requestApi, json, requestAction, requestActivityId, records);
    }

    public static void executeRequest(int requestMethod, String requestApi, JSONObject json,
                                      int requestAction, String requestActivityId)
    {
        // The cast picks the list overload, so the records extra is set to null.
        executeRequest(requestMethod, requestApi, json, requestAction, requestActivityId,
                (ArrayList<DatabaseRecord>) null);
    }
}
