// Stands in for Play services' app-indexing Action (not served): a described page view.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {
    final String type, name;
    final Uri webUrl;

    private Action(String type, String name, Uri webUrl) {
        this.type = type;
        this.name = name;
        this.webUrl = webUrl;
    }

    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action(type, name, webUrl);
    }
}
