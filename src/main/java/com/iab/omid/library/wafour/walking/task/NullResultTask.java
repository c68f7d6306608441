package com.iab.omid.library.wafour.walking.task;

// Clears the source's data and yields no result

public class NullResultTask extends ManagedAsyncTask
{
    // constructor
    public NullResultTask(JsonSource source)
    {
        super(source);
    }

    protected String runInBackground(Object... params)
    {
        // Passing null clears the source's data. The null result still reaches the listener, so
        // the queue keeps moving.
        source.accept(null);
        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runInBackground(params);
    }
}
