// Stand-in for React Native's ReactActivityDelegate: it would load the JavaScript app of the
// given component; here it only logs the start.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class ReactActivityDelegate {

    private final String mainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.mainComponentName = mainComponentName;
    }

    protected void onCreate(Bundle savedInstanceState) {
        Log.i("ReactActivityDelegate", "Running \"" + mainComponentName + "\"");
    }
}
