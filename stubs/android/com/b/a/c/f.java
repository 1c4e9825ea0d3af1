// Stands in for the cloud-storage client's completion handler (com.b.a.c.f, not served).
package com.b.a.c;

import com.b.a.b.j;

import org.json.JSONObject;

public interface f {
    void a(String key, j info, JSONObject response);
}
