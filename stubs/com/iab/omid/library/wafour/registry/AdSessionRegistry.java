// Stand-in for Open Measurement's AdSessionRegistry: holds the sessions added to it.
package com.iab.omid.library.wafour.registry;

import com.iab.omid.library.wafour.adsession.AdSessionImpl;

import java.util.ArrayList;
import java.util.Collection;

public class AdSessionRegistry {
    private static final AdSessionRegistry instance = new AdSessionRegistry();
    private final ArrayList<AdSessionImpl> adSessions = new ArrayList<>();

    public static AdSessionRegistry getInstance() {
        return instance;
    }

    /**
     * OMID also has removeAdSession; here sessions are never removed.
     */
    public void addAdSession(AdSessionImpl adSession) {
        adSessions.add(adSession);
    }

    public Collection<AdSessionImpl> getAdSessions() {
        return adSessions;
    }
}
