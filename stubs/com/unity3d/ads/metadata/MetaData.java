/* Stand-in for Unity Ads' MetaData (not served): committed entries are kept. */
package com.unity3d.ads.metadata;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaData {
    private static final Map<String, Object> committed = new ConcurrentHashMap<>();
    private final Map<String, Object> entries = new HashMap<>();

    public MetaData(Context context) {}

    public boolean set(String key, Object value) {
        entries.put(key, value);
        return true;
    }

    /**
     * This stub keeps entries in one static map, where Unity Ads stores them for its SDK.
     */
    public void commit() { committed.putAll(entries); }

    public static Object getCommitted(String key) { return committed.get(key); }
}
