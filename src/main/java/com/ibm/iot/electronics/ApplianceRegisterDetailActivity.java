/*
 * Shows an appliance received in the "appliance" extra as editable text fields plus a type
 * spinner, and on submit posts it to the backend at the appRoute stored in the PREFS_ORG
 * preferences. A stored appGUID selects the MobileFirst Request path; otherwise OkHttp is used.
 * Both paths build the same JSON body. newAppliance is the shared state: onCreate fills it, the
 * spinner callbacks and onClick update it, and the senders read it. Each outcome becomes a Message
 * code sent to mHandler, which shows a toast and, on success, opens ApplianceListActivity.
 */
package com.ibm.iot.electronics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ibm.iot.electronics.dummy.DummyItems;
import com.ibm.iot.electronics.object.ApplianceObject;
import com.ibm.iot.electronics.object.UserSingleton;
import com.ibm.mobilefirstplatform.clientsdk.android.core.api.Request;
import com.ibm.mobilefirstplatform.clientsdk.android.core.api.Response;
import com.ibm.mobilefirstplatform.clientsdk.android.core.api.ResponseListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class ApplianceRegisterDetailActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {
    private static final String TAG = "AppRegDetailActivity";

    //Appliance values
    TextView txtName;
    TextView txtApplianceId;
    TextView txtSerialNo;
    TextView txtMake;
    TextView txtModel;
    TextView txtDOP;

    /**
     * Set from the intent in onCreate and dereferenced straight away, so the caller must supply
     * the extra.
     */
    ApplianceObject newAppliance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appliance_register_detail);

        newAppliance = (ApplianceObject) getIntent().getSerializableExtra("appliance");

        // A null or blank type defaults to "WashingMachine" before the spinner search below looks
        // for a matching entry.
        if ((newAppliance.applianceType == null) || (newAppliance.applianceType.trim().length() == 0)) {
            newAppliance.applianceType = "WashingMachine";
        }

        txtName = (TextView) findViewById(R.id.appliance_register_detail_textView_name);
        txtApplianceId = (TextView) findViewById(R.id.appliance_register_detail_textView_applianceid);
        txtSerialNo = (TextView) findViewById(R.id.appliance_register_detail_textView_serialno);
        txtMake = (TextView) findViewById(R.id.appliance_register_detail_textView_make);
        txtModel = (TextView) findViewById(R.id.appliance_register_detail_textView_model);
        txtDOP = (TextView) findViewById(R.id.appliance_register_detail_textView_dop);

        // Null fields are shown as empty text, so an empty ApplianceObject from manual entry gives
        // a blank form.
        txtName.setText((newAppliance.applianceName != null) ? newAppliance.applianceName : "");
        txtApplianceId.setText((newAppliance.applianceId != null) ? newAppliance.applianceId : "");
        txtSerialNo.setText((newAppliance.serialNo != null) ? newAppliance.serialNo : "");
        txtMake.setText((newAppliance.make != null) ? newAppliance.make : "");
        txtModel.setText((newAppliance.model != null) ? newAppliance.model : "");
        txtDOP.setText((newAppliance.dateOfPurchase != null) ? newAppliance.dateOfPurchase : "");

        //get the spinner from the xml.
        Spinner spinner = (Spinner) findViewById(R.id.appliance_register_detail_textView_appliancetype_spinner);
        //create a list of items for the spinner.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.applianceType_array, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        // The listener is set before the selection below. When the spinner reports its selection,
        // onItemSelected overwrites applianceType with the selected array entry. A type not found
        // in the array is therefore replaced by the spinner's default first entry.
        spinner.setOnItemSelectedListener(this);

        String[] applianceTypes = getResources().getStringArray(R.array.applianceType_array);
        // Exact, case-sensitive match with no break, so if an entry appears twice the last match
        // is selected.
        for (int i = 0; i < applianceTypes.length; i++) {
            if (applianceTypes[i].equals(newAppliance.applianceType)) {
                spinner.setSelection(i);
            }
        }

        //get the buttons from the xml.
        Button btSubmit = (Button) findViewById(R.id.appliance_register_detail_button_submit);

        //set the listener of all buttons to this class.
        btSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.appliance_register_detail_button_submit) {
            // clean all strings before send them out.
            newAppliance.applianceName = txtName.getText().toString().replace(" ", "");
            newAppliance.applianceId = txtApplianceId.getText().toString().replace(" ", "");
            newAppliance.serialNo = txtSerialNo.getText().toString().replace(" ", "");
            newAppliance.make = txtMake.getText().toString().replace(" ", "");
            newAppliance.model = txtModel.getText().toString().replace(" ", "");
            newAppliance.dateOfPurchase = txtDOP.getText().toString().replace(" ", "");

            // if app GUID exist meaning we are using MCA
            if (getSharedPreferences(getString(R.string.PREFS_ORG), Context.MODE_PRIVATE).getString("appGUID", "").equals("")) {
                registerApplianceforAUserOKhttpCall(newAppliance);

            } else {
                registerApplianceforAUserMCA(newAppliance);
            }

        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // obtain selected  Type.
        newAppliance.applianceType = parent.getItemAtPosition(pos).toString();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
        newAppliance.applianceType = "";
    }

    private void registerApplianceforAUserMCA(final ApplianceObject appObj) {
        // url format, typically: {approute}/appliances

        String url = getSharedPreferences(getString(R.string.PREFS_ORG), Context.MODE_PRIVATE)
                .getString("appRoute", "");

        // An appRoute of "R" gives "R/appliances". An unset route gives just "/appliances".
        url = url + "/appliances";

        Request request = new Request(url, "POST");

        // Each header maps to a list of values, the shape Request.setHeaders takes.
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        List<String> contentType = new ArrayList<String>();
        contentType.add("application/json");
        headers.put("Content-Type", contentType);

        List<String> version = new ArrayList<String>();
        // Sends the stored "version" value, or "" if none is stored.
        version.add(getSharedPreferences(getString(R.string.PREFS_ORG), Context.MODE_PRIVATE).getString("version", ""));
        headers.put("version", version);

        request.setHeaders(headers);

        String applianceJSONString = "";
        try {
            // The same key set, including the nested applianceDetail object and its
            // "dataOfPurchase" key, is built in registerApplianceforAUserOKhttpCall, so the two
            // must change together.
            JSONObject jsonObj = new JSONObject();

            jsonObj.put("userID", UserSingleton.getInstance().getUserId());
            jsonObj.put("applianceID", appObj.applianceId);
            jsonObj.put("applianceType", appObj.applianceType);

            JSONObject jsonAdd = new JSONObject();
            jsonAdd.put("name", appObj.applianceName);
            jsonAdd.put("serialNumber", appObj.serialNo);
            jsonAdd.put("manufacturer", appObj.make);
            jsonAdd.put("model", appObj.model);
            jsonAdd.put("dataOfPurchase", appObj.dateOfPurchase);

            jsonObj.put("applianceDetail", jsonAdd);

            applianceJSONString = jsonObj.toString();
            Log.i(TAG, applianceJSONString);

        } catch (Exception ex) {
            // If building the JSON throws, applianceJSONString stays "" and the request is still
            // sent with that empty body.
            ex.printStackTrace();
        }

        // send the request
        request.send(this, applianceJSONString, new ResponseListener() {
            @Override
            public void onSuccess(com.ibm.mobilefirstplatform.clientsdk.android.core.api.Response response) {
                Log.d(TAG, "onSuccess0 :: " + response);
                Log.d(TAG, "onSuccess :: " + response.getResponseText());

                String connectState;
                String connectTime;

                // get CONNECTION STATUS of appliance from the UserSingleton
                ApplianceObject ao = UserSingleton.getInstance().getApplianceObject(appObj.applianceId);
                if ((ao.status != null) && (ao.status.length() > 0)) {
                    connectTime = ao.status;
                } else {
                    connectTime = "";
                }

                if ((ao.status != null) && (ao.status.length() > 0)) {
                    connectState = "Connected";
                } else {
                    connectState = "Disconnected";
                }

                // Add item to the appliance list
                DummyItems.DummyItem newItem = new DummyItems.DummyItem(appObj.applianceId, connectState, connectTime, appObj.make);
                // The item is added before the success message is sent, so it is already in
                // DummyItems when the handler opens ApplianceListActivity.
                DummyItems.addItem(newItem);

                // Notify the handler of the success
                Message msg = new Message();
                // Codes used with mHandler: 0 success, 1 generic failure, 2 failure carrying
                // server text under "text", 6 conflict.
                msg.what = 0;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onFailure(com.ibm.mobilefirstplatform.clientsdk.android.core.api.Response response, Throwable t, JSONObject extendedInfo) {
                Log.d(TAG, "onFailure :: " + response);

                Message msg = new Message();
                Bundle b = new Bundle();

                // The server's text is passed on as code 2 when present. A null response or null
                // text gives the generic code 1.
                if ((response != null) && (response.getResponseText() != null)) {
                    b.putString("text", response.getResponseText());
                    msg.setData(b);
                    msg.what = 2;

                } else {
                    msg.what = 1;
                }

                mHandler.sendMessage(msg);
            }
        });
    }

    private void popMessage(String msg) {
        Context context = getApplicationContext();
        CharSequence text = msg;
        int duration = Toast.LENGTH_LONG;

        // Uses the application context and a long duration. Toasts raised by mHandler can still
        // appear after this activity has started the list screen.
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    // Define the Handler that receives the registration results and shows them to the user
    private Handler mHandler = new Handler() {
        // Code 0 toasts and opens the list, leaving this activity on the back stack. Codes 1 and 6
        // show the same generic failure. Code 2 shows the server text, falling back to the generic
        // text when "text" is absent. Any other code is ignored.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    popMessage("Appliance register success");
                    Intent intent = new Intent(ApplianceRegisterDetailActivity.this, ApplianceListActivity.class);
                    ApplianceRegisterDetailActivity.this.startActivity(intent);
                    break;

                case 1:
                case 6:
                    popMessage("Failed to add appliance.");
                    break;

                case 2:
                    Bundle b = msg.getData();
                    if (b.get("text") != null) {
                        popMessage(b.get("text").toString());
                    } else {
                        popMessage("Failed to add appliance.");
                    }
                    break;
            }
        }
    };

    private String mMessage;

    // if OKHTTP is used for all api calls.
    protected void registerApplianceforAUserOKhttpCall(ApplianceObject appObj) {
        String applianceJSONString = "";

        // create and send request to Iot4eBackend with JSON body
        String url = getSharedPreferences(getString(R.string.PREFS_ORG), Context.MODE_PRIVATE)
                .getString("appRoute", "");
        // Unlike the MobileFirst path, this URL ends with a slash: "R" gives "R/appliances/". No
        // version header is sent here.
        url = url + "/appliances/";

        final MediaType JSON
                = MediaType.parse("application/json; charset=utf-8");

        // A new client is created for each submit.
        OkHttpClient client = new OkHttpClient();

        try {
            JSONObject jsonObj = new JSONObject();

            jsonObj.put("userID", UserSingleton.getInstance().getUserId());
            jsonObj.put("applianceID", appObj.applianceId);
            jsonObj.put("applianceType", appObj.applianceType);

            JSONObject jsonAdd = new JSONObject();
            jsonAdd.put("name", appObj.applianceName);
            jsonAdd.put("serialNumber", appObj.serialNo);
            jsonAdd.put("manufacturer", appObj.make);
            jsonAdd.put("model", appObj.model);
            jsonAdd.put("dataOfPurchase", appObj.dateOfPurchase);

            jsonObj.put("applianceDetail", jsonAdd);

            applianceJSONString = jsonObj.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Sends "" as the body if building the JSON failed above.
        RequestBody body = RequestBody.create(JSON, applianceJSONString);
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/json")
                .post(body)
                .build();

        // enqueue returns at once, and the callbacks run on an OkHttp worker thread. Every outcome
        // is therefore posted to mHandler and turned into a message on the handler's thread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    }
                });

            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                // Only the status code is used, so the body is closed at once.
                response.close();
                // Status mapping: 2xx sends 0, 409 sends 6, other 4xx and anything else (3xx, 5xx)
                // send 1. For example, 201 gives 0, 404 gives 1 and 500 gives 1.
                if ((response.code() >= 200) && (response.code() < 300)) {
                    // success case.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Message msg = new Message();
                            msg.what = 0;
                            mHandler.sendMessage(msg);
                        }
                    });

                } else if ((response.code() >= 400) && (response.code() < 500)) {
                    // A 409 conflict sends code 6, which the handler shows as a failure.
                    if (response.code() == HttpURLConnection.HTTP_CONFLICT) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Message msg = new Message();
                                msg.what = 6;
                                mHandler.sendMessage(msg);
                            }
                        });

                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Message msg = new Message();
                                msg.what = 1;
                                mHandler.sendMessage(msg);
                            }
                        });
                    }

                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Message msg = new Message();
                            msg.what = 1;
                            mHandler.sendMessage(msg);
                        }
                    });
                }
            }
        });
    }
}
