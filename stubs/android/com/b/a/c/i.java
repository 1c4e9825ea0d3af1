// Stands in for the cloud-storage client's upload options (com.b.a.c.i, not served).
package com.b.a.c;

import java.util.Map;

public class i {
    final String mimeType;
    final g progress;

    public i(Map<String, String> params, String mimeType, boolean checkCrc, g progress, Object cancel) {
        this.mimeType = mimeType;
        this.progress = progress;
    }
}
