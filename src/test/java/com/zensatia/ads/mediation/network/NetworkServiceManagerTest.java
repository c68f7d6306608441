package com.zensatia.ads.mediation.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zensatia.ads.mediation.common.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.MediationServer;
import testing.Waits;

@RunWith(RobolectricTestRunner.class)
public class NetworkServiceManagerTest {

    @Test
    public void repliesOkWithBodyOrErrorOnBadStatusAndRefusedConnection() {
        MediationServer server = MediationServer.start();
        server.register("1", new JSONObject());
        String base = server.configUrl();
        List<Message> replies = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
            }
        };
        try {
            NetworkServiceManager.getInstance().get(base + "?aid=1", handler);
            Waits.idleUntil(() -> replies.size() == 1, 5000);
            assertEquals(Constants.HTTP_OK, replies.get(0).what);
            assertEquals("{\"result\":0,\"data\":{}}", replies.get(0).obj);

            NetworkServiceManager.getInstance().get(base + "/none", handler);
            Waits.idleUntil(() -> replies.size() == 2, 5000);
            assertEquals(Constants.HTTP_ERROR, replies.get(1).what);
        } finally {
            server.stop();
        }
        NetworkServiceManager.getInstance().get(base, handler);
        Waits.idleUntil(() -> replies.size() == 3, 5000);
        assertEquals(Constants.HTTP_ERROR, replies.get(2).what);
        assertTrue(replies.get(2).obj instanceof IOException);
    }
}
