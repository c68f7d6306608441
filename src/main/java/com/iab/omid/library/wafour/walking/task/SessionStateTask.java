/*
 * Runs as a queued background task that turns its JSON data into a string and, back on the UI
 * thread, sends that string as an event, with the task's timestamp, to each registered ad session
 * whose id was in the set given at construction. Sessions get the event before the base class
 * notifies its listener, so a queue waiting on that listener starts its next task only after
 * publishing. The source's stored data is neither compared nor changed here.
 */
package com.iab.omid.library.wafour.walking.task;

import com.iab.omid.library.wafour.adsession.AdSessionImpl;
import com.iab.omid.library.wafour.registry.AdSessionRegistry;

import java.util.HashSet;

import org.json.JSONObject;

// format data for SessionStatePublisher

public class SessionStateTask extends SessionTask
{
    public SessionStateTask(JsonSource source, HashSet<String> sessionIds, JSONObject data, long timestamp)
    {
        super(source, sessionIds, data, timestamp);
    }

    protected String buildJsonString(Object... params)
    {
        return data.toString();
    }

    @Override
    protected void deliverResult(String event)
    {
        publishEventToSessions(event);
        super.deliverResult(event);
    }

    // notify the sesseions
    private void publishEventToSessions(String event)
    {
        AdSessionRegistry omidManager = AdSessionRegistry.getInstance();
        if (omidManager != null)
        {
            for (AdSessionImpl adSession : omidManager.getAdSessions())
            {
                if (sessionIds.contains(adSession.getAdSessionId()))
                {
                    adSession.getAdSessionStatePublisher().publishEvent(event, timestamp);
                }
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Runs on the executor's worker thread and only serializes, so onPostExecute receives a
        // ready string.
        return buildJsonString(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((String) result);
    }
}
