package com.iab.omid.library.wafour.walking.task;

import android.os.AsyncTask;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

// container for AsyncTask that notifies manager when its task completes

public abstract class ManagedAsyncTask extends AsyncTask
{
    // JsonSource object
    protected final JsonSource source;

    // listener of onCOmplete
    public static interface TaskListener
    {
        public void onTaskComplete(ManagedAsyncTask task);
    };

    public static interface JsonSource
    {
        public JSONObject getData();
        public void accept(JSONObject data);
    }

    // constructor
    public ManagedAsyncTask(JsonSource source)
    {
        this.source = source;
    }

    // set the TaskListener
    public void setListener(TaskListener listener)
    {
        this.listener = listener;
    }

    // onPostExecute should call this and propagate the event to the Listener
    protected void deliverResult(String event)
    {
        // This runs on the main thread after onPostExecute. Without a listener the task simply
        // ends.
        if ( listener != null ) listener.onTaskComplete(this);
    }

    public void executeOn(ThreadPoolExecutor executor)
    {
        // Runs on the given executor instead of AsyncTask's default one, so the caller chooses the
        // thread.
        executeOnExecutor(executor);
    }

    // internal
    private TaskListener listener;

    @Override
    protected void onPostExecute(Object result)
    {
       // Subclasses must return a String or null from doInBackground, or this cast throws.
       deliverResult((String) result );
    }
}
