package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zensatia.ads.mediation.common.Config;
import com.zensatia.cob.R;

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
        Robolectric.buildActivity(AppActivity.class).setup();

        Waits.idleUntil(() -> mediation.requests().stream().anyMatch(r -> r.contains("aid=APP")), 5000);
    }

    @Test
    public void shareBuildsAChooserWithTheNonEmptyParts() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        PlatformGlue.share("Subject", "text", "https://example.com/x", "ignored");
        Waits.idleUntil(() -> true, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("text\nhttps://example.com/x", send.getStringExtra(Intent.EXTRA_TEXT));

        PlatformGlue.share("", "", "https://example.com/x", null);
        Waits.idleUntil(() -> true, 0);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(send.hasExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://example.com/x", send.getStringExtra(Intent.EXTRA_TEXT));

        PlatformGlue.share(null, null, null, null);
        Waits.idleUntil(() -> true, 0);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
