package com.ibm.iot.electronics;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as the launcher would, and prints what the launch
 * screen shows. Not part of the test suite: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void start() throws Exception {
        // The launcher activity is resolved from the manifest, so the example follows whichever
        // activity is declared there.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ibm.iot.electronics");
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Started " + screen.getLocalClassName() + ":");
        // The launcher activity's layout must contain launch_textView and launch_button, or this
        // lookup fails.
        System.out.println(((TextView) screen.findViewById(R.id.launch_textView)).getText());
        System.out.println("[" + ((Button) screen.findViewById(R.id.launch_button)).getText() + "]");
    }
}
