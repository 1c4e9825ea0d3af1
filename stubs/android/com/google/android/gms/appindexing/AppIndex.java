// Stands in for Play services' AppIndex (not served): with no indexing service, start and end only
// log the page view when the client is connected.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {
    public static final Object API = new Object();
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    public static final class AppIndexApi {
        public void start(GoogleApiClient client, Action action) {
            if (client.isConnected()) Log.d("AppIndex", "start " + action.type + " " + action.name + " " + action.webUrl);
        }

        public void end(GoogleApiClient client, Action action) {
            if (client.isConnected()) Log.d("AppIndex", "end " + action.type + " " + action.name + " " + action.webUrl);
        }
    }
}
