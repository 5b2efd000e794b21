/*
 * Lists the signed-in user's appliances in a RecyclerView whose adapter wraps the static
 * DummyItems.ITEMS list. Every redraw rebuilds that list from the appliance-list JSON string
 * cached in UserSingleton. Network fetches, via OkHttp when no appGUID is stored and otherwise via
 * the client SDK Request, only replace that cached string and then trigger a redraw. MQTT status
 * changes delivered through the UserSingleton listener redraw without fetching. The listener is
 * registered in onCreate and unregistered in onDestroy. The list is stored through Iot4eAPI on
 * stop and on confirmed logout.
 */
package com.ibm.iot.electronics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ibm.iot.electronics.dummy.DummyItems;
import com.ibm.iot.electronics.mqtt.MqttWebSocket;
import com.ibm.iot.electronics.object.ApplianceObject;
import com.ibm.iot.electronics.object.Iot4eAPI;
import com.ibm.iot.electronics.object.UserSingleton;
import com.ibm.mobilefirstplatform.clientsdk.android.core.api.ResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity representing a list of appliances. Touching an item
 * opens a {@link ApplianceDetailActivity} representing the item details.
 */
public class ApplianceListActivity extends AppCompatActivity implements UserSingleton.Listener {

    private static final String TAG = "ApplianceListActivity";

    /**
     * Whether or not the activity is in two-pane mode.
     */
    private boolean mTwoPane;

    private SwipeRefreshLayout swipeContainer;

    /**
     * Holds the same list object that setApplianceList clears and refills, so only
     * notifyDataSetChanged is needed to show new rows.
     */
    SimpleItemRecyclerViewAdapter recyclerViewAdapter = new SimpleItemRecyclerViewAdapter(DummyItems.ITEMS);

    /**
     * Application context handed to the SDK request's send call.
     */
    private Context _context;
    /**
     * Response text written on the OkHttp callback thread and read inside the runnable posted to
     * mHandler.
     */
    private String mMessage;
    /**
     * Bound to the main looper so OkHttp results are applied on the UI thread.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appliance_list);

        // Needed for onMqttApplianceStatusChange to be called; paired with the unregister in
        // onDestroy.
        UserSingleton.getInstance().registerListener(this);

        _context = getApplicationContext();

        mHandler = new Handler(Looper.getMainLooper());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());

        // Lookup the swipe container view
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.activity_appliance_list_swipeContainer);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                doFreshList(true);
                // The spinner is stopped at once instead of waiting for the fetch, because the
                // fetch is asynchronous and redraws the list itself when it finishes.
                swipeContainer.setRefreshing(false);
            }
        });

        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_dark,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        View recyclerView = findViewById(R.id.appliance_list);
        assert recyclerView != null;
        setupRecyclerView((RecyclerView) recyclerView);

        if (findViewById(R.id.appliance_detail_container) != null) {
        }

        // Instructions snackbar
        Snackbar.make(findViewById(android.R.id.content), "Swipe down to reload the appliance list",
                Snackbar.LENGTH_LONG).setAction("Action", null).show();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A failed reopen is only logged, so the list is still refreshed from the cache and the
        // network.
        try {
            MqttWebSocket mqttWebSocket = MqttWebSocket.getInstance();
            mqttWebSocket.reopen();
        } catch (Exception e) {
            Log.e(TAG, "onStart: websocket re-open failed.");
        }

        // Refetching on each start means returning from the detail or register screens shows the
        // current list.
        doFreshList(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Persists the current appliance list every time the activity leaves the screen.
        new Iot4eAPI().userStoreCurrentApplianceList(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        UserSingleton.getInstance().unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the two items handled here; any other item is left to the superclass.
        boolean isConsumed = true;

        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_add_appliance) {
            Intent intent = new Intent(ApplianceListActivity.this, ApplianceRegisterActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_signout) {
            logOut();
        } else {
            isConsumed = super.onOptionsItemSelected(item);
        }

        return isConsumed;
    }

    // Handle this like a logout.
    @Override
    public void onBackPressed() {
        // super is not called, so Back never closes the activity directly; it only opens the
        // logout dialog.
        logOut();
    }

    private void logOut() {
        // The application context is captured for the store call inside the dialog callback.
        final Context context = getApplicationContext();
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button acts; Cancel matches no case and the dialog just
                // closes.
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // The list is stored before resetToDefaults runs and before LaunchActivity
                        // is started.
                        new Iot4eAPI().userStoreCurrentApplianceList(context);
                        UserSingleton.getInstance().resetToDefaults();
                        Intent intent = new Intent(ApplianceListActivity.this, LaunchActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ApplianceListActivity.this);
        builder.setTitle("Logout");
        builder.setMessage("Logout will allow you to switch users.");
        builder.setPositiveButton("Logout", dialogClickListener);
        builder.setNegativeButton("Cancel", dialogClickListener);

        builder.show();
    }

    private void setApplianceList(String jsonString) {

        // Clearing first means an empty string, malformed JSON or a missing "docs" array all end
        // with an empty list.
        DummyItems.removeAllItem();

        if (jsonString.length() > 0) {

            try {

                final JSONObject jsonObject = new JSONObject(jsonString);
                final JSONArray jArr = jsonObject.getJSONArray("docs");

                // Each element of "docs" is expected to carry "applianceID" and an
                // "applianceDetail" object; an element missing either throws inside the inner try
                // and is skipped, while the rest are kept.
                for ( int i = 0; i < jArr.length(); i++) {
                    try {

                        final JSONObject obj = jArr.getJSONObject(i);

                        ApplianceObject ao = UserSingleton.getInstance().getApplianceObject(obj.getString("applianceID"));

                        String strStatus = "";
                        if ((ao.status != null)  && (ao.status.length() > 0)) {
                            strStatus = ao.status;
                        }

                        // Connection is derived from status alone: status "working" gives the
                        // connected string and "working" in the status column, while an empty or
                        // null status gives the disconnected string and a blank status.
                        String strConnection = "";
                        if ((ao.status != null)  && (ao.status.length() > 0)) {
                            strConnection = getString(R.string.appliance_status_connected);
                        } else {
                            strConnection = getString(R.string.appliance_status_disconnected);
                        }

                        JSONObject objDetail = obj.getJSONObject("applianceDetail");
                        String strManufacturer = "";
                        // Manufacturer is optional and defaults to an empty string.
                        if (objDetail.has("manufacturer")) {
                            strManufacturer = objDetail.getString("manufacturer");
                        }
                        DummyItems.addItem(new DummyItems.DummyItem(obj.getString("applianceID"), strConnection, strStatus, strManufacturer));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // When this runs on the UI thread, as it does from doFreshList, runOnUiThread executes the
        // notify immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recyclerViewAdapter.notifyDataSetChanged();
            }
        });
    }

    private void setupRecyclerView(@NonNull RecyclerView recyclerView) {
        recyclerView.setAdapter(recyclerViewAdapter);
    }

    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private final List<DummyItems.DummyItem> mValues;

        public SimpleItemRecyclerViewAdapter(List<DummyItems.DummyItem> items) {
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.appliance_list_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // The bound item is kept on the holder so the click listener reads the ID of the row
            // as currently bound.
            holder.mItem = mValues.get(position);
            holder.mIdView.setText(mValues.get(position).id);
            holder.mConnectionView.setText(mValues.get(position).connection);
            holder.mStatusView.setText(mValues.get(position).status);

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mTwoPane is never assigned in this class and keeps its default false, so a
                    // tap always opens ApplianceDetailActivity with the appliance ID under
                    // "item_id".
                    if (!mTwoPane) {
                        Context context = v.getContext();
                        Intent intent = new Intent(context, ApplianceDetailActivity.class);
                        intent.putExtra("item_id", holder.mItem.id);

                        context.startActivity(intent);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mIdView;
            public final TextView mConnectionView;
            public final TextView mStatusView;
            public DummyItems.DummyItem mItem;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mIdView = (TextView) view.findViewById(R.id.applianceListContent_id);
                mConnectionView = (TextView) view.findViewById(R.id.applianceListContent_connection);
                mStatusView = (TextView)view.findViewById(R.id.applianceListContent_status);
            }

            @Override
            public String toString() {
                // Adds the connection text to the default description for debugging output.
                return super.toString() + " '" + mConnectionView.getText() + "'";
            }
        }
    }

    // Implement the UserSingleton listener interface to refresh the list on mqtt messages.
    @Override
    public void onMqttApplianceStatusChange(String appid) {
        // The appliance ID is matched case-insensitively as a substring of the raw cached JSON,
        // e.g. "WM01" matches "wm01" anywhere in it; a null cache or no match ignores the event.
        // The redraw passes false, so MQTT traffic never starts network fetches.
        if ( ( UserSingleton.getInstance().getUserApplianceList() != null ) &&
                ( UserSingleton.getInstance().getUserApplianceList().toLowerCase().contains(appid.toLowerCase() ) ) ) {
            doFreshList(false);
        }
    }

    /**
     * Always redraws from the cached list first, on the UI thread, so that MQTT and network
     * callbacks never rebuild the shared item list at the same time; passing true additionally
     * starts a network fetch, whose callback calls this again with false so the fetch does not
     * repeat endlessly.
     */
    private void doFreshList(boolean isTriggerAnewAsynctask) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setApplianceList(UserSingleton.getInstance().getUserApplianceList());
            }
        });

        if ( isTriggerAnewAsynctask ) {
            try {
                SharedPreferences prefs = getSharedPreferences(getString(R.string.PREFS_ORG), Context.MODE_PRIVATE);
                // A missing or empty appGUID selects the plain OkHttp request; otherwise the SDK
                // task builds the same URL from appRoute.
                if (prefs.getString("appGUID", "").equals("")) {
                    getUserApplianceOKhttpCall();
                } else {
                    new getUserApplianceAsyncTaskMCA().execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the list of appliances for the current user with OkHttp.
     */
    protected void getUserApplianceOKhttpCall() {

        OkHttpClient client = new OkHttpClient();
        SharedPreferences prefs = getSharedPreferences(getString(R.string.PREFS_ORG), Context.MODE_PRIVATE);

        // The URL is appRoute, then "/appliances/", then the user ID, e.g. "route/appliances/u1".
        Request request = new Request.Builder().url(
                prefs.getString("appRoute", "") +
                        "/appliances/" +
                        UserSingleton.getInstance().getUserId()
        )
                .build();

        // enqueue runs the call off the main thread; both callbacks therefore hand their work to
        // mHandler.
        client.newCall(request).enqueue(new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // On failure the posted runnable does nothing, so the cache and the shown list
                // stay as they were.
                mMessage = e.toString();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read regardless of HTTP status, so an error response body is cached
                // as if it were the list.
                mMessage = response.body().string();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A blank body or exactly "User ID not found." clears the cache to an
                        // empty string, which redraws as an empty list; any other text is cached
                        // as is.
                        if ((mMessage == null)||(mMessage.trim().length() <= 0)||(mMessage.equals("User ID not found."))) {
                            UserSingleton.getInstance().setUserApplianceList("");
                            doFreshList(false);
                        } else {
                            UserSingleton.getInstance().setUserApplianceList(mMessage);
                            doFreshList(false);
                        }
                    }
                });
            }
        });
    }


    /**
     * Represents an asynchronous task to GET the list of appliances for the current user.
     */
    private class getUserApplianceAsyncTask extends AsyncTask<Integer, Integer, String> {

        /**
         * Only issues the request; the result arrives through the ResponseListener, so
         * doInBackground returns null and onPostExecute has nothing to do.
         */
        @Override
        protected String doInBackground(Integer...i) {
            getApplianceListForUser();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer...progress) {
        }

        @Override
        protected void onPostExecute(String result) {
        }

        private void getApplianceListForUser() {

            // The request path is relative, "/appliances/" plus the user ID, unlike the absolute
            // appRoute URL used by the other two fetches.
            com.ibm.mobilefirstplatform.clientsdk.android.core.api.Request request =
                    new com.ibm.mobilefirstplatform.clientsdk.android.core.api.Request(
                            "/appliances/" + UserSingleton.getInstance().getUserId(), "GET");

            Map<String, List<String>> headers = new HashMap<>();
            List<String> contentTypeValues = new ArrayList<>();
            contentTypeValues.add("application/json");
            headers.put("Content-Type", contentTypeValues);
            List<String> versionValues = new ArrayList<>();
            SharedPreferences prefs = getSharedPreferences(getString(R.string.PREFS_ORG), Context.MODE_PRIVATE);
            // The "version" header comes from preferences and is sent empty when none is stored.
            versionValues.add(prefs.getString("version", ""));
            headers.put("version", versionValues);

            request.setHeaders(headers);

            String applianceJSONString = "";

            request.send(_context, applianceJSONString, new ResponseListener() {
                @Override
                public void onSuccess(com.ibm.mobilefirstplatform.clientsdk.android.core.api.Response response) {
                    UserSingleton.getInstance().setUserApplianceList(response.getResponseText());
                    doFreshList(false);
                }

                @Override
                public void onFailure(com.ibm.mobilefirstplatform.clientsdk.android.core.api.Response response,
                        Throwable t, JSONObject extendedInfo) {
                    // A failed request clears the cache, so the redraw shows an empty list rather
                    // than stale rows.
                    UserSingleton.getInstance().setUserApplianceList("");
                    doFreshList(false);
                }
            });
        }
    }

    /**
     * Represents an asynchronous task to GET the list of appliances for the current user.
     */
    private class getUserApplianceAsyncTaskMCA extends AsyncTask<Integer, Integer, String> {

        @Override
        protected String doInBackground(Integer... i) {
            // As in the other task, the work is done in the ResponseListener callbacks, not in the
            // return value.
            getApplianceListForUser();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(String result) {
        }

        private void getApplianceListForUser() {

            SharedPreferences prefs = getSharedPreferences(getString(R.string.PREFS_ORG), Context.MODE_PRIVATE);
            // The same absolute URL as the OkHttp path, so both fetch paths query the same
            // endpoint.
            String url = prefs.getString("appRoute", "") + "/appliances/" + UserSingleton.getInstance().getUserId();
            com.ibm.mobilefirstplatform.clientsdk.android.core.api.Request request =
                    new com.ibm.mobilefirstplatform.clientsdk.android.core.api.Request(url, "GET");

            Map<String, List<String>> headers = new HashMap<>();
            List<String> contentTypeValues = new ArrayList<>();
            contentTypeValues.add("application/json");
            headers.put("Content-Type", contentTypeValues);
            List<String> versionValues = new ArrayList<>();
            versionValues.add(prefs.getString("version", ""));
            headers.put("version", versionValues);

            request.setHeaders(headers);

            String applianceJSONString = "";

            request.send(_context, applianceJSONString, new ResponseListener() {
                @Override
                public void onSuccess(com.ibm.mobilefirstplatform.clientsdk.android.core.api.Response response) {
                    UserSingleton.getInstance().setUserApplianceList(response.getResponseText());
                    doFreshList(false);
                }

                @Override
                public void onFailure(com.ibm.mobilefirstplatform.clientsdk.android.core.api.Response response,
                        Throwable t, JSONObject extendedInfo) {
                    // Failure empties the cached list and redraws without starting another fetch.
                    UserSingleton.getInstance().setUserApplianceList("");
                    doFreshList(false);
                }
            });
        }
    }

}
