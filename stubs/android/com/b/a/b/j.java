// Stands in for the cloud-storage client's response info (com.b.a.b.j, not served): i is the HTTP status.
package com.b.a.b;

public class j {
    public final int i;

    public j(int status) {
        i = status;
    }

    public boolean c() {
        return i == 200;
    }
}
