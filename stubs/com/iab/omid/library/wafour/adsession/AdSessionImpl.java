// Stand-in for Open Measurement's AdSessionImpl: a session id and its state publisher.
package com.iab.omid.library.wafour.adsession;

import com.iab.omid.library.wafour.publisher.AdSessionStatePublisher;

public class AdSessionImpl {
    private final String adSessionId;
    private final AdSessionStatePublisher publisher = new AdSessionStatePublisher();

    /**
     * Real OMID makes its own session id; here the caller gives it.
     */
    public AdSessionImpl(String adSessionId) {
        this.adSessionId = adSessionId;
    }

    public String getAdSessionId() {
        return adSessionId;
    }

    public AdSessionStatePublisher getAdSessionStatePublisher() {
        return publisher;
    }
}
