/*
 * Keeps in memory, per key, the name and time of the last ad shown, behind a lazily created
 * singleton whose methods all lock on the instance. An ad should be skipped only if the same name
 * was shown under that key within the guard time.
 */
package com.zensatia.ads.mediation;

import java.util.HashMap;
import java.util.Map;

/**
 *  최근 노출된 광고건에 대한 정보들을 메모리에 유지함.
 */

public class AdGuardTimeDB {
    private static AdGuardTimeDB s_instance = null;

    private Map<String, AdGuardTimeDB.AdDisplayInfo> m_db = new HashMap<String, AdDisplayInfo>();

    public static synchronized AdGuardTimeDB getInstance() {
        if (s_instance == null)
            s_instance = new AdGuardTimeDB();
        return s_instance;
    }

    public synchronized boolean isSkipRequired(String key, String adName, long guardTime) {
        if (guardTime <= 0) return false; // no use of guard time

        AdDisplayInfo di = m_db.get(key);
        if (di == null)
            return false; // no display yet

        if (! adName.equals(di.adName))
            return false; // a different ad was displayed last

        long now = System.currentTimeMillis();
        // guardTime is in seconds: with 30 the limit is 30 000 ms, so a display 29 s ago skips and
        // one 30 s ago does not.
        return ( (now - di.time) < guardTime * 1000);
    }


    public synchronized void notifyAdDisplayed(String key, String adName) {
        m_db.remove(key);
        m_db.put(key, new AdDisplayInfo(adName, System.currentTimeMillis()));
    }

    class AdDisplayInfo {
        String adName;
        long time = 0;

        AdDisplayInfo(String name, long time) {
            this.adName = name;
            this.time = time;
        }
    }
}
