package com.iab.omid.library.wafour.walking.task;

import java.util.HashSet;

import org.json.JSONObject;

public abstract class SessionTask extends ManagedAsyncTask
{
    // constructor
    // sessionId of the session
    // data to be pumped into the Session
    // timestamp at which the task was contrived
    public SessionTask(JsonSource source, HashSet<String> sessionIds, JSONObject data, long timestamp)
    {
        super(source);
        // keep a reference of sessionIds that are interested in receiving this event
        this.sessionIds = new HashSet<String>(sessionIds);
        this.data = data;
        this.timestamp = timestamp;

    }

    /**
     * The ids are copied when the task is built, so later changes to the caller's set do not
     * change which sessions receive this task's output.
     */
    protected final HashSet<String> sessionIds;
    protected final JSONObject data;
    protected final long timestamp;
}
