/*
 * Checks reward mediation when the first Admob line item has no unit id. Loading logs that item's
 * failure with the reason "Ad unit id is empty", then a successful load from the second item.
 * Showing adds shown, reward and dismissed, for five adType=2 events in order.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;

import com.zensatia.ads.mediation.common.Config;
import com.zensatia.ads.mediation.util.Preference;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servers.MediationServer;
import testing.Waits;

@RunWith(RobolectricTestRunner.class)
public class RewardTest {
    private static List<String> rewardEvents() {
        // Keeps only reward events (adType=2).
        return Waits.gameEvents().stream().filter(e -> e.contains("adType=2")).collect(Collectors.toList());
    }

    /** The first Admob line item has no unit id (the tag's "id=" is empty and AdConfig's admob.reward.id is null). */
    @Test
    public void loadAndShowReward() throws Exception {
        MediationServer server = MediationServer.start();
        try {
            server.register("APP", new JSONObject("{\"inventory\":[{\"iid\":\"REWARD\",\"type\":3,\"lineitem\":["
                    + "{\"key\":\"Admob\",\"duration\":15,\"tag\":\"id=\"},"
                    + "{\"key\":\"Admob\",\"duration\":15,\"tag\":\"id=unit-1\"}]}]}"));
            Config.setConfigApiUrl(server.configUrl());
            AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
            Waits.idleUntil(() -> !Preference.getStringValue(activity, "app_config_data_APP", "").isEmpty(), 5000);

            PlatformGlue.loadReward();
            // Two events: the failure from the empty id, then the load from unit-1.
            Waits.idleUntil(() -> rewardEvents().size() == 2, 5000);
            PlatformGlue.showReward();
            // Show adds three more: shown, the reward (event 4) and dismissed.
            Waits.idleUntil(() -> rewardEvents().size() == 5, 5000);
            assertEquals(Arrays.asList(
                    "onAdEvent adType=2 event=-1 reason=Ad unit id is empty",
                    "onAdEvent adType=2 event=0 reason=",
                    "onAdEvent adType=2 event=1 reason=",
                    "onAdEvent adType=2 event=4 reason=",
                    "onAdEvent adType=2 event=2 reason="), rewardEvents());
        } finally {
            server.stop();
        }
    }
}
