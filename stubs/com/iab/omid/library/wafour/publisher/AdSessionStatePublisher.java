// Stand-in for Open Measurement's AdSessionStatePublisher: keeps what is published, in order.
package com.iab.omid.library.wafour.publisher;

import java.util.ArrayList;
import java.util.List;

public class AdSessionStatePublisher {
    private final List<String> published = new ArrayList<>();

    /**
     * Unlike OMID, nothing reaches a WebView; entries are only kept.
     */
    public void publishState(String state, long timestamp) {
        published.add("state " + timestamp + " " + state);
    }

    public void publishEvent(String event, long timestamp) {
        published.add("event " + timestamp + " " + event);
    }

    /** Each entry is "state|event <timestamp> <json>". */
    public List<String> getPublished() {
        return published;
    }
}
