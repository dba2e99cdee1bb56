// Stand-in for the Facebook SDK's app-events logger: the SDK needs a Facebook application id the
// project does not have and sends its events to Facebook's servers, so this one writes them to the log.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        Log.i("AppEventsLogger", "event " + eventName);
    }
}
