/*
 * Tests how HttpHandler builds query strings and treats failures, and how UserAgentInterceptor
 * sets the User-Agent header. It uses a local AdServer and FixedReply servers that return fixed
 * statuses. HttpHandler reports through a callback, so request() waits until the error code is set
 * and returns the body and the code.
 */
package com.zensatia.ads.sdk.common;

import static org.junit.Assert.assertEquals;

import com.zensatia.ads.sdk.WErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import servers.AdServer;
import testing.FixedReply;
import testing.Waits;

@RunWith(RobolectricTestRunner.class)
public class HttpHandlerTest {

    private static Object[] request(HttpHandler handler) {
        Object[] result = new Object[2];
        handler.request((body, err) -> {
            result[0] = body;
            result[1] = err;
        });
        Waits.idleUntil(() -> result[1] != null, 10000);
        return result;
    }

    @Test
    public void paramsAreEncodedAndEmptyOnesDropped() throws Exception {
        AdServer server = AdServer.start();
        try {
            // A mix of a list, a blank key, a blank value, a null, an empty list and a number.
            // Only the two a items and b are expected in the query.
            Map<String, Object> params = new HashMap<>();
            params.put("a", Arrays.asList("1", "x y&z"));
            params.put("", "no key");
            params.put("empty", "");
            params.put("none", null);
            params.put("list", new ArrayList<>());
            params.put("b", 2);
            HttpHandler handler = new HttpHandler(server.baseUrl() + "/landing");
            handler.setParams(params);
            Object[] result = request(handler);
            assertEquals(WErrorCode.SUCCESS, result[1]);
            // List items repeat the key, a space becomes + and & becomes %26. For example, "x y&z"
            // is sent as x+y%26z.
            assertEquals(Arrays.asList("/landing?a=1&a=x+y%26z&b=2"), server.requests());


            // A string that is not a URL fails with INTERNAL_ERROR.
            assertEquals(WErrorCode.INTERNAL_ERROR, request(new HttpHandler("not a url"))[1]);

            // an error status with a body is no success
            HttpServer failing = FixedReply.start(500, "server error");
            assertEquals(WErrorCode.UNKNOWN_ERROR, request(new HttpHandler(FixedReply.url(failing)))[1]);
            failing.stop(0);
        } finally {
            server.stop();
        }
    }

    @Test
    public void userAgentInterceptorAddsTheHeader() throws Exception {
        AdServer server = AdServer.start();
        List<String> sent = new ArrayList<>();
        // The network interceptor runs after the application interceptor, so it records the
        // headers as they go out.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new UserAgentInterceptor("sdk-agent"))
                .addNetworkInterceptor(chain -> {
                    sent.addAll(chain.request().headers("User-Agent"));
                    return chain.proceed(chain.request());
                })
                .build();
        try {
            client.newCall(new Request.Builder().url(server.baseUrl() + "/landing").build()).execute().close();
            // With no header set by the caller, only the interceptor's value is sent.
            assertEquals(Arrays.asList("sdk-agent"), sent);

            // a request that has a user agent already carries both
            sent.clear();
            client.newCall(new Request.Builder().url(server.baseUrl() + "/landing")
                    .header("User-Agent", "app-agent").build()).execute().close();
            // The caller's value comes first and the interceptor's second.
            assertEquals(Arrays.asList("app-agent", "sdk-agent"), sent);
        } finally {
            server.stop();
        }
    }
}
