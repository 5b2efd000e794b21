/*
 * Hosts ApplianceDetailStatusFragment for the appliance id passed as "item_id". While the activity
 * lives it listens on UserSingleton, so each status frame for that id makes the fragment redraw,
 * and frames for other ids are ignored.
 */
package com.ibm.iot.electronics;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ibm.iot.electronics.object.UserSingleton;

/**
 * Shows the status of the appliance given as "item_id" and refreshes it when its frame arrives.
 */
public class ApplianceDetailActivity extends AppCompatActivity implements
        ApplianceDetailStatusFragment.OnFragmentInteractionListener, UserSingleton.Listener {

    private String itemId;
    private ApplianceDetailStatusFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appliance_detail);

        itemId = getIntent().getStringExtra("item_id");
        setTitle(itemId);

        // Reuses the fragment that the manager restored after recreation, so only a first start
        // adds one; adding again would put a second fragment in the container.
        fragment = (ApplianceDetailStatusFragment) getSupportFragmentManager()
                .findFragmentById(R.id.appliance_detail_container);
        if (fragment == null) {
            fragment = ApplianceDetailStatusFragment.newInstance(itemId);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.appliance_detail_container, fragment)
                    .commit();
        }

        // Paired with the unregister in onDestroy, because the singleton's listener list outlives
        // this activity.
        UserSingleton.getInstance().registerListener(this);
    }

    @Override
    protected void onDestroy() {
        UserSingleton.getInstance().unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public void onMqttApplianceStatusChange(String appid) {
        // Called with the device id of every frame; without the extra, itemId is null and equals
        // is always false.
        if (appid.equals(itemId)) {
            fragment.doRefreshScreenApplianceStatus();
        }
    }
}
