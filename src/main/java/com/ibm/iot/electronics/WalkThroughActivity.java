/*
 * Shows the walk-through layout, and its button starts OrganizationRegisterActivity without
 * finishing this screen, so back returns here.
 */
package com.ibm.iot.electronics;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * A new user's guide; its button leads to the organization registration.
 */
public class WalkThroughActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walk_through);
        findViewById(R.id.walkthrough_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(this, OrganizationRegisterActivity.class));
    }
}
