/*
 * Robolectric tests for AppActivity against a local MediationServer. The server starts before each
 * test, with its config URL passed to Config, and stops after each test. The tests check three
 * things: startup requests the config for app id APP; share builds a chooser from only the
 * non-empty text parts; and pausing or destroying the activity during an ad load sends no event to
 * the game.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zensatia.ads.mediation.common.Config;
import com.zensatia.ads.mediation.util.Preference;
import com.zensatia.cob.R;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import servers.MediationServer;
import testing.Waits;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private MediationServer mediation;

    @Before
    public void startServer() throws Exception {
        mediation = MediationServer.start();
        Config.setConfigApiUrl(mediation.configUrl());
    }

    @After
    public void stopServer() {
        mediation.stop();
    }

    @Test
    public void startFetchesTheMediationConfigForTheManifestAppId() {
        // setup() takes the activity through create, start and resume, which is what triggers the
        // config request.
        Robolectric.buildActivity(AppActivity.class).setup();

        // Polls for up to 5000 ms until some recorded request contains aid=APP.
        Waits.idleUntil(() -> mediation.requests().stream().anyMatch(r -> r.contains("aid=APP")), 5000);
    }

    @Test
    public void shareBuildsAChooserWithTheNonEmptyParts() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        PlatformGlue.share("Subject", "text", "https://example.com/x", "ignored");
        // A condition that is already true with a zero timeout idles the main looper once, so
        // posted work runs before the started activity is read.
        Waits.idleUntil(() -> true, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text and the URL are joined with a newline into one EXTRA_TEXT.
        assertEquals("text\nhttps://example.com/x", send.getStringExtra(Intent.EXTRA_TEXT));

        // An empty subject leaves no subject extra at all, and an empty text leaves only the URL.
        PlatformGlue.share("", "", "https://example.com/x", null);
        Waits.idleUntil(() -> true, 0);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(send.hasExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://example.com/x", send.getStringExtra(Intent.EXTRA_TEXT));

        // With every part null, the send intent carries no text.
        PlatformGlue.share(null, null, null, null);
        Waits.idleUntil(() -> true, 0);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The events the game got, once the main looper and the GL thread are idle. */
    private static List<String> gameEventsWhenIdle(AppActivity activity) throws InterruptedException {
        Waits.idleUntil(() -> true, 0);
        // The latch is counted down on the GL thread, so await returns once that thread reaches
        // this task or 5 seconds pass.
        CountDownLatch gl = new CountDownLatch(1);
        activity.runOnGLThread(gl::countDown);
        gl.await(5, TimeUnit.SECONDS);
        return Waits.gameEvents();
    }

    /** A pause drops an interstitial load still under way; a destroy drops a rewarded one. */
    @Test
    public void pauseAndDestroyDropTheAdsBeingLoaded() throws Exception {
        // Registers two entries for APP: type 2 (interstitial) and type 3 (reward), each with one
        // Admob line item.
        mediation.register("APP", new JSONObject("{\"inventory\":["
                + "{\"iid\":\"INTERSTITIAL\",\"type\":2,\"lineitem\":[{\"key\":\"Admob\",\"duration\":15}]},"
                + "{\"iid\":\"REWARD\",\"type\":3,\"lineitem\":[{\"key\":\"Admob\",\"duration\":15,\"tag\":\"id=r\"}]}]}"));
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        // The load calls wait until the config is cached in preferences under app_config_data_APP.
        Waits.idleUntil(() -> !Preference.getStringValue(activity, "app_config_data_APP", "").isEmpty(), 5000);

        PlatformGlue.loadInterstitial();
        // runOneTask runs only the next queued main-looper task, so later posted work is still
        // pending when the pause happens.
        shadowOf(activity.getMainLooper()).runOneTask();
        controller.pause();
        // An empty list means the game got no load event after the pause.
        assertEquals(Arrays.asList(), gameEventsWhenIdle(activity));

        // The activity is resumed before the reward load, so only the destroy can stop that load.
        controller.resume();
        PlatformGlue.loadReward();
        shadowOf(activity.getMainLooper()).runOneTask();
        controller.destroy();
        assertEquals(Arrays.asList(), gameEventsWhenIdle(activity));
    }
}
