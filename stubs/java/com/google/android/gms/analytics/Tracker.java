// Stand-in for the Play services class Tracker (Play services are not served by any registry).
// Here it sends nothing: it keeps the last screen name and, in a list, a copy of every hit it was sent.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private String screenName;
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    Tracker() {
    }

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        hits.add(Collections.unmodifiableMap(new LinkedHashMap<String, String>(params)));
    }

    /** The last screen name set (null if none). */
    public synchronized String getScreenName() {
        return screenName;
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(hits);
    }
}
