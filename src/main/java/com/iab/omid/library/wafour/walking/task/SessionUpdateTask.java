/*
 * Queued background task that publishes state JSON to selected ad sessions only when it differs
 * from the shared source's current data. The worker thread compares the two and, on a change,
 * stores the new data in the source and returns its string; the UI thread then publishes it to
 * matching sessions and always notifies the listener.
 */
package com.iab.omid.library.wafour.walking.task;

import android.text.TextUtils;

import com.iab.omid.library.wafour.adsession.AdSessionImpl;
import com.iab.omid.library.wafour.registry.AdSessionRegistry;
import com.iab.omid.library.wafour.utils.JsonUtils;

import java.util.HashSet;

import org.json.JSONObject;

public class SessionUpdateTask extends SessionTask
{
    public SessionUpdateTask(JsonSource source, HashSet<String> sessionIds, JSONObject data, long timestamp)
    {
        super(source, sessionIds, data, timestamp);
    }


    // returns null when the data is unchanged from the source's data
    protected String acceptIfChanged(Object... params)
    {
        // Equal data returns null, which deliverResult treats as empty, so sessions get nothing
        // for repeated state.
        if ( JsonUtils.isEqual(data, source.getData())) return null;

        source.accept(data);
        return data.toString();
    }

    @Override
    protected void deliverResult(String event)
    {
        // The listener runs even when nothing was published, so a queue waiting on it still starts
        // its next task.
        if ( ! TextUtils.isEmpty(event) ) publishStateToSessions( event );
        super.deliverResult(event);
    }

    // notify the sesseions
    private void publishStateToSessions(String state)
    {
        AdSessionRegistry omidManager = AdSessionRegistry.getInstance();
        if (omidManager != null)
        {
            for (AdSessionImpl adSession : omidManager.getAdSessions())
            {
                if (sessionIds.contains(adSession.getAdSessionId()))
                {
                    adSession.getAdSessionStatePublisher().publishState(state, timestamp);
                }
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return acceptIfChanged(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((String) result);
    }
}
