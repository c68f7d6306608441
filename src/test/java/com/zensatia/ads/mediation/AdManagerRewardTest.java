/*
 * Checks rewarded mediation without a server, reading a config cached in preferences. Failing line
 * items fall through to the next entry until one loads. A single load is shown once, however often
 * show is called, and it reports a reward followed by a dismissal.
 */
package com.zensatia.ads.mediation;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.zensatia.ads.mediation.common.Config;
import com.zensatia.ads.mediation.util.Preference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testing.Waits;

@RunWith(RobolectricTestRunner.class)
public class AdManagerRewardTest {
    private final List<String> events = new ArrayList<>();

    /** Group "RT" with a cached config: slot FALL has an interstitial (type 2) and a rewarded (type 3) inventory. */
    private Activity setUpGroup() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The cache key written below ends in RT, the id this appId is expected to resolve to.
        Config.get("RT").setExtras(Collections.singletonMap("appId", "RT"));
        // The cache is written before any manager exists. The rewarded (type 3) inventory has
        // policy 2 and three line items: an unknown adapter key, an Admob entry with an empty id,
        // and an Admob entry with id u.
        Preference.putString(activity, "app_config_data_RT", "{\"result\":0,\"data\":{\"inventory\":["
                + "{\"iid\":\"FALL\",\"type\":2,\"lineitem\":[{\"key\":\"Admob\",\"duration\":15,\"tag\":\"id=i\"}]},"
                + "{\"iid\":\"FALL\",\"type\":3,\"policy\":2,\"lineitem\":[{\"key\":\"Missing\",\"duration\":15},"
                + "{\"key\":\"Admob\",\"duration\":15,\"tag\":\"id=\"},{\"key\":\"Admob\",\"duration\":15,\"tag\":\"id=u\"}]}]}}");
        return activity;
    }

    @Test
    public void failuresFallThroughToTheNextEntryAndOneLoadShowsOnce() {
        // "RT_FALL" names group RT and slot FALL.
        AdManagerReward reward = new AdManagerReward(setUpGroup(), "RT_FALL");
        reward.setAdListener(new AdManagerReward.AdListener() {
            // The test expects the reward to be reported with type "reward" and amount 1.
            public void onAdRewarded(String name, RewardSession rs) { events.add("rewarded " + name + " " + rs.type + " " + rs.amount); }
            public void onAdFailedToLoad(String name, String reason) { events.add("failed " + name + " " + reason); }
            public void onAdLoaded(String name) { events.add("loaded " + name); }
            public void onAdShown(String name) { events.add("shown " + name); }
            public void onAdClicked(String name) { events.add("clicked " + name); }
            public void onAdDismissed(String name) { events.add("dismissed " + name); }
        });
        // A single request is expected to try the line items in order, so both failures come
        // before the load.
        reward.requestReward();
        Waits.idleUntil(() -> events.contains("loaded Admob"), 5000);
        reward.show();
        // The second show must add nothing: the expected list has one "shown Admob".
        reward.show();
        Waits.idleUntil(() -> events.contains("dismissed Admob"), 5000);
        // The unknown key reports General Failure, the empty tag id reports "Ad unit id is empty",
        // and the third entry loads.
        assertEquals(Arrays.asList("failed Missing General Failure", "failed Admob Ad unit id is empty", "loaded Admob",
                "shown Admob", "rewarded Admob reward 1", "dismissed Admob"), events);
    }
}
