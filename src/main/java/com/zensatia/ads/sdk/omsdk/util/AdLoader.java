package com.zensatia.ads.sdk.omsdk.util;

import android.content.Context;

import com.zensatia.ads.sdk.common.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Prepares Open Measurement (OM) creatives: the OM SDK service script goes into the head of the
 * markup and the verification script at the end of its body.
 */
public final class AdLoader {
    /** Asset holding the OM SDK service script. */
    static final String OMSDK_ASSET = "omsdk-v1.js";

    /**
     * Stays empty until initialize succeeds, so injecting before that adds a script element with
     * no body.
     */
    private static String s_omsdkJs = "";

    private AdLoader() {
    }

    /**
     * Reads the OM SDK service script from the app's assets; throws when the app ships none.
     */
    public static void initialize(Context context) throws IOException {
        try (InputStream in = context.getAssets().open(OMSDK_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream; with a non-empty buffer it never returns 0 before
            // that, so stopping at anything not above 0 ends only at end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Decoding waits for all bytes, so a multi-byte UTF-8 character split across two reads
            // still decodes whole.
            s_omsdkJs = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Puts the service script right after the opening head (or html) tag, or at the end when the
     * markup has neither, so what comes before that tag stays in front.
     */
    public static String injectOmsdkJavascript(Context context, String html) {
        String script = "<script type=\"text/javascript\">" + s_omsdkJs + "</script>";
        // Example: for "<html><head>x" this gives 12, so the script goes between "<head>" and "x".
        int at = endOfTag(html, "<head");
        if (at < 0) {
            at = endOfTag(html, "<html");
        }
        return at < 0 ? html + script : html.substring(0, at) + script + html.substring(at);
    }

    /**
     * Puts the verification script before the closing body tag, or at the end, so it runs after
     * the service script.
     */
    public static String insertVerificationScriptUrl(String html) {
        String script = "<script type=\"text/javascript\" src=\"" + Config.getAPIBaseURL()
                + "/omsdk/verification.js\"></script>";
        // The last closing tag is used, and the search is lowercased so "</BODY>" matches too.
        int at = html.toLowerCase().lastIndexOf("</body>");
        return at < 0 ? html + script : html.substring(0, at) + script + html.substring(at);
    }

    private static int endOfTag(String html, String tag) {
        int start = html.toLowerCase().indexOf(tag);
        // The search is case-insensitive. When no '>' follows the tag, indexOf gives -1 and the
        // result is 0, which puts the script at the very start.
        return start < 0 ? -1 : html.indexOf('>', start) + 1;
    }
}
