/*
 * Checks both faces of LaunchActivity without a backend. With no "returningUserKey" in "UserFile",
 * it greets the user and leads to WalkThroughActivity. With the key set, it offers "Log in" and
 * picks LoginActivity or MCALoginActivity depending on whether "OrgRegFile" holds an appGUID.
 */
package com.ibm.iot.electronics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /**
     * getNextStartedActivity consumes the recorded start, so each call returns only the activity
     * started by this click.
     */
    private static String next(LaunchActivity activity) {
        activity.findViewById(R.id.launch_button).performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void newUserIsGuidedToTheWalkThrough() {
        LaunchActivity activity = Robolectric.setupActivity(LaunchActivity.class);
        assertEquals("Get started", ((Button) activity.findViewById(R.id.launch_button)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.launch_textView)).getText().toString().startsWith("Welcome!"));
        assertEquals(WalkThroughActivity.class.getName(), next(activity));
        // Back on the first screen of a new user does not finish the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void returningUserLogsInOnTheScreenThatTheStoredAppGuidPicks() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("UserFile", Context.MODE_PRIVATE).edit().putBoolean("returningUserKey", true).commit();
        LaunchActivity activity = Robolectric.setupActivity(LaunchActivity.class);
        assertEquals("Log in", ((Button) activity.findViewById(R.id.launch_button)).getText().toString());
        assertEquals(LoginActivity.class.getName(), next(activity));

        // The same activity changes its target on the next click, so the appGUID is read at click
        // time, not in onCreate.
        context.getSharedPreferences("OrgRegFile", Context.MODE_PRIVATE).edit().putString("appGUID", "guid").commit();
        assertEquals(MCALoginActivity.class.getName(), next(activity));
    }
}
