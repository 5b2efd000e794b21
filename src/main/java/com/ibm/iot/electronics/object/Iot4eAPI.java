package com.ibm.iot.electronics.object;

import android.content.Context;

import com.ibm.iot.electronics.R;

/**
 * Keeps each user's appliance list in the user preferences, under the user's id.
 */
public class Iot4eAPI {

    public void userStoreCurrentApplianceList(Context context) {
        UserSingleton user = UserSingleton.getInstance();
        // commit writes before returning. LoginActivity reads the list back under the same user id
        // key.
        context.getSharedPreferences(context.getString(R.string.PREFS_USER), Context.MODE_PRIVATE).edit()
                .putString(user.getUserId(), user.getUserApplianceList())
                .commit();
    }
}
