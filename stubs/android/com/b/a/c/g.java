// Stands in for the cloud-storage client's progress handler (com.b.a.c.g, not served): percent is 0..1.
package com.b.a.c;

public interface g {
    void a(String key, double percent);
}
