/*
 * Shows the live state of one appliance and lets the user start or stop it. onCreate reads the
 * appliance ID from the fragment arguments. onCreateView binds the text, image and button, then
 * draws the stored state. doRefreshScreenApplianceStatus can be called again at any time to redraw
 * from UserSingleton's ApplianceObject on the UI thread. The button label written by that redraw
 * is the only state doStartStopWash uses to choose which command to publish over the shared
 * MqttWebSocket.
 */
package com.ibm.iot.electronics;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ibm.iot.electronics.mqtt.MqttWebSocket;
import com.ibm.iot.electronics.object.ApplianceObject;
import com.ibm.iot.electronics.object.UserSingleton;

public class ApplianceDetailStatusFragment extends Fragment {
    private static final String TAG = "AppDetailStatusFrag";
    /**
     * Bundle key under which newInstance stores the appliance ID and onCreate reads it back.
     */
    private static final String ARG_APPLIANCE_ID = "param1";

    /**
     * Used both to look up the ApplianceObject and as the target of each publish; stays null if
     * the fragment was created without arguments.
     */
    private String mApplianceId;
    private TextView textView;
    private ImageView imageView;
    /**
     * Its label doubles as the start/stop state that doStartStopWash reads.
     */
    private Button button;

    private OnFragmentInteractionListener mListener;

    public ApplianceDetailStatusFragment() {
        // Required empty public constructor
    }

    /**
     * Creates the fragment for one appliance; applianceId is its ID, used both for lookup and
     * as the publish target.
     */
    public static ApplianceDetailStatusFragment newInstance(String applianceId) {
        ApplianceDetailStatusFragment fragment = new ApplianceDetailStatusFragment();
        Bundle args = new Bundle();
        args.putString(ARG_APPLIANCE_ID, applianceId);
        // Passing the ID through setArguments rather than a field keeps it when the framework
        // recreates the fragment with the empty constructor.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the ID stays null and is passed to the lookup as null.
        if (getArguments() != null) {
            mApplianceId = getArguments().getString(ARG_APPLIANCE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_appliance_detail_status, container, false);

        // Each instance keeps its own views, so two detail screens never update each other's.
        textView = (TextView) view.findViewById(R.id.fragment_appliance_detail_status_text);

        imageView = (ImageView) view.findViewById(R.id.fragment_appliance_detail_status_imageView);

        button = (Button)view.findViewById(R.id.fragment_appliance_detail_status_button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { doStartStopWash(); }
        });

        // Must come after the three views are assigned, because the posted runnable dereferences
        // textView, imageView and button.
        doRefreshScreenApplianceStatus(); // Start with the currently stored state

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Looks the appliance up on the calling thread but changes the views only inside
     * runOnUiThread, so callers need not be on the UI thread; when the fragment is not attached to
     * an activity nothing is drawn.
     */
    public void doRefreshScreenApplianceStatus() {
        final ApplianceObject ao = UserSingleton.getInstance().getApplianceObject(mApplianceId);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Any non-empty failureType overrides both switches: the label becomes
                    // "Failure" and the button is disabled, while the image and the button text
                    // keep whatever they showed before.
                    if ( ( ao.failureType != null ) && ( ao.failureType.length() > 0 ) ) {
                        textView.setText("Failure");
                        button.setEnabled(false);
                    } else{
                        // Cycle names match case-insensitively and several spellings share one
                        // result, e.g. "Drain", "draining" and "drainning" all show "Draining"
                        // with the drain image; a cycle not listed leaves both text and image
                        // unchanged.
                        switch (ao.currentCycle.toLowerCase()) {
                            case "end":
                                textView.setText("Ready");
                                imageView.setImageResource(R.drawable.status_appliance_empty);
                                break;
                            case "stopped":
                                textView.setText("Ready");
                                imageView.setImageResource(R.drawable.status_appliance_empty);
                                break;
                            case "empty":
                                textView.setText("Ready");
                                imageView.setImageResource(R.drawable.status_appliance_empty);
                                break;
                            case "fill":
                                textView.setText("Filling");
                                imageView.setImageResource(R.drawable.status_appliance_fill);
                                break;
                            case "filling":
                                textView.setText("Filling");
                                imageView.setImageResource(R.drawable.status_appliance_fill);
                                break;
                            case "wash":
                                textView.setText("Washing");
                                imageView.setImageResource(R.drawable.status_appliance_spiniite);
                                break;
                            case "washing":
                                textView.setText("Washing");
                                imageView.setImageResource(R.drawable.status_appliance_spiniite);
                                break;
                            case "soak":
                                textView.setText("Soaking");
                                imageView.setImageResource(R.drawable.status_appliance_soak);
                                break;
                            case "soaking":
                                textView.setText("Soaking");
                                imageView.setImageResource(R.drawable.status_appliance_soak);
                                break;
                            case "spin":
                                textView.setText("Spinning");
                                imageView.setImageResource(R.drawable.status_appliance_spin);
                                break;
                            case "spinning":
                                textView.setText("Spinning");
                                imageView.setImageResource(R.drawable.status_appliance_spin);
                                break;
                            case "drain":
                                textView.setText("Draining");
                                imageView.setImageResource(R.drawable.status_appliance_drain);
                                break;
                            case "draining":
                                textView.setText("Draining");
                                imageView.setImageResource(R.drawable.status_appliance_drain);
                                break;
                            case "drainning":
                                textView.setText("Draining");
                                imageView.setImageResource(R.drawable.status_appliance_drain);
                                break;
                        }

                        // The button follows status, not cycle: currentCycle "spin" with status
                        // "Working" shows "Spinning" and an enabled "Stop wash". "failure" only
                        // disables the button and keeps its old label; an unlisted status leaves
                        // the button untouched.
                        switch (ao.status.toLowerCase()) {
                            case "end":
                                button.setText("Start wash");
                                button.setEnabled(true);
                                break;
                            case "empty":
                                button.setText("Start wash");
                                button.setEnabled(true);
                                break;
                            case "ready":
                                button.setText("Start wash");
                                button.setEnabled(true);
                                break;
                            case "stopped":
                                button.setText("Start wash");
                                button.setEnabled(true);
                                break;
                            case "working":
                                button.setText("Stop wash");
                                button.setEnabled(true);
                                break;
                            case "failure":
                                button.setEnabled(false);
                                break;
                        }
                    }
                }
            });
        }
    }

    // Publishes a start or stop command depending on the current button label.
    private void doStartStopWash() {
        MqttWebSocket mqttWebSocket = MqttWebSocket.getInstance();
        // The exact labels written in doRefreshScreenApplianceStatus are compared here, so
        // renaming them there must be mirrored here; any other label sends nothing.
        if ( button.getText().equals("Start wash")) {
            mqttWebSocket.publish("washingMachine", mApplianceId, "startWashing");
        } else if ( button.getText().equals("Stop wash")) {
            mqttWebSocket.publish("washingMachine", mApplianceId, "stopWashing");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time with a RuntimeException if the host does not implement the listener
        // interface.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Declares no methods, so it only serves as the type that onAttach requires of the host.
     */
    public interface OnFragmentInteractionListener {
    }
}
