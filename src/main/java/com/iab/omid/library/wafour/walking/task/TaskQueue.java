package com.iab.omid.library.wafour.walking.task;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// Assure that this doesnt execute until it must
// Events for StateChanges should hit the funnel in order they came in

public class TaskQueue implements ManagedAsyncTask.TaskListener
{
    private final ArrayDeque<ManagedAsyncTask> pending = new ArrayDeque<ManagedAsyncTask>();

    // current is used to signal if an ASyncTask is pending/executing
    private ManagedAsyncTask current = null;

    /**
     * The task is taken off the queue before it runs. When the queue is empty, current stays null,
     * so the next enqueue starts at once.
     */
    private void runNext()
    {
        current = pending.poll();

        if ( current != null )
        {
            current.executeOn(executor);
        }
    }

    @Override
    public void onTaskComplete(ManagedAsyncTask task)
    {
        // clear the current task and start the next one
        current = null;
        runNext();
    }

    public void enqueue(ManagedAsyncTask task)
    {
        // if theres no current, execute it immediately, otheriwse enqueue
        task.setListener(this);

        // enqueue the new task
        pending.add(task);

        // A task is started only when nothing is running. Otherwise onTaskComplete starts the next
        // one, so tasks run one at a time in the order they were enqueued.
        if ( current == null )
        {
            runNext();
        }

    }

    // work queue of the internal single-thread executor
    private final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();

    /**
     * A single worker thread with an unbounded queue. The one-second keep-alive does not apply to
     * this core thread.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, workQueue);
}
