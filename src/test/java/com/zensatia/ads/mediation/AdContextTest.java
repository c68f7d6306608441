/*
 * Checks how AdContext resolves extra keys. It adds the lowercased platform prefix, and for "id"
 * also the lowercased ad type. A key that already carries the prefix is used as is, and pairs in
 * the tag string win over the config.
 */
package com.zensatia.ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zensatia.ads.mediation.common.Config;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdContextTest {

    @Test
    public void keysGetPlatformAndLowercaseTypeUnlessATagWins() {
        Config conf = Config.get("ctxtest");
        Map<String, String> extras = new HashMap<>();
        extras.put("wad.interstitial.id", "inter");
        extras.put("wad.app.id", "app");
        extras.put("wad.pub.id", "pub");
        extras.put("admob.banner_mrect.id", "mrect");
        extras.put("admob.banner.id", "banner");
        conf.setExtras(extras);

        // "id" becomes wad.interstitial.id and "app.id" becomes wad.app.id; the empty tag adds
        // nothing.
        AdContext wad = new AdContext(conf, "SLOT", "WAD", "", AdType.INTERSTITIAL, 0);
        assertEquals("inter", wad.getExtraValue("id"));
        assertEquals("app", wad.getExtraValue("app.id"));
        assertEquals("pub", wad.getExtraValue("pub.id"));
        assertEquals("pub", wad.getExtraValue("wad.pub.id"));
        // Nothing in the config matches, so the lookup gives null.
        assertNull(wad.getExtraValue("size"));

        // The tag's spaces around '=' are trimmed, and its id beats the config. app.id is not in
        // the tag, so it still comes from the config.
        AdContext tagged = new AdContext(conf, "SLOT", "WAD", "id = x, size=", AdType.INTERSTITIAL, 0);
        assertEquals("x", tagged.getExtraValue("id"));
        assertEquals("app", tagged.getExtraValue("app.id"));

        // "Admob" is lowercased to admob. With a null tag, "id" resolves to admob.banner.id, and
        // "banner_mrect.id" takes only the platform prefix.
        AdContext admob = new AdContext(conf, "SLOT", "Admob", null, AdType.BANNER, 0);
        assertEquals("banner", admob.getExtraValue("id"));
        assertEquals("mrect", admob.getExtraValue("banner_mrect.id"));
    }
}
