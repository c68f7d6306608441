/*
 * Checks that a TaskQueue runs its tasks one at a time, in the order they were enqueued, and that
 * each session task publishes only to the sessions whose ids it names. Three sessions are
 * registered and five tasks share one JSON source. The test then compares what each session's
 * publisher recorded and what the source accepted, in order.
 */
package com.iab.omid.library.wafour.walking.task;

import static org.junit.Assert.assertEquals;

import com.iab.omid.library.wafour.adsession.AdSessionImpl;
import com.iab.omid.library.wafour.registry.AdSessionRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Waits;

@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {
    /**
     * Builds the id set a task is given; repeated ids collapse into one entry.
     */
    private static HashSet<String> ids(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test public void tasksRunInOrderAndReachOnlyTheirSessions() throws Exception {
        AdSessionImpl a = new AdSessionImpl("queue-a");
        AdSessionImpl b = new AdSessionImpl("queue-b");
        AdSessionImpl c = new AdSessionImpl("queue-c");
        // Tasks reach sessions through the registry by id, so all three are added; c is never
        // named, so its publisher must stay empty.
        for (AdSessionImpl s : Arrays.asList(a, b, c)) AdSessionRegistry.getInstance().addAdSession(s);
        List<String> toA = a.getAdSessionStatePublisher().getPublished();
        List<String> toB = b.getAdSessionStatePublisher().getPublished();

        // Each accept logs how much session a had received by then, so a task that started
        // before the previous one had published would show a smaller count.
        List<String> accepted = Collections.synchronizedList(new ArrayList<>());
        ManagedAsyncTask.JsonSource source = new ManagedAsyncTask.JsonSource() {
            volatile JSONObject data;
            public JSONObject getData() { return data; }
            // Keeps d as the source's data, so getData returns the last accepted object.
            public void accept(JSONObject d) { accepted.add(toA.size() + " " + d); data = d; }
        };

        TaskQueue queue = new TaskQueue();
        queue.enqueue(new SessionUpdateTask(source, ids("queue-a", "queue-b"), new JSONObject("{\"v\":1}"), 10));
        // This update repeats the data of the one before it. The test expects it to publish
        // nothing and never reach accept, since no list holds an entry for 20.
        queue.enqueue(new SessionUpdateTask(source, ids("queue-a", "queue-b"), new JSONObject("{\"v\":1}"), 20));
        // The test expects a state task to publish an "event" entry to a alone and to leave the
        // accepted log unchanged.
        queue.enqueue(new SessionStateTask(source, ids("queue-a"), new JSONObject("{\"e\":\"x\"}"), 30));
        // The null result leaves the source holding null, so the next {"v":1} differs again and
        // reaches b as "state 40".
        queue.enqueue(new NullResultTask(source));
        queue.enqueue(new SessionUpdateTask(source, ids("queue-b"), new JSONObject("{\"v\":1}"), 40));

        // If tasks run in order, b's second entry comes from the last task, so every earlier task
        // has finished by then.
        Waits.idleUntil(() -> toB.size() == 2, 5000);
        assertEquals(Arrays.asList("state 10 {\"v\":1}", "event 30 {\"e\":\"x\"}"), toA);
        assertEquals(Arrays.asList("state 10 {\"v\":1}", "state 40 {\"v\":1}"), toB);
        assertEquals(Collections.emptyList(), c.getAdSessionStatePublisher().getPublished());
        // Worked trace: the first accept sees 0 entries in a. The null accept sees 2 ("state 10"
        // and "event 30"). The last accept still sees 2, because task 40 names only b.
        assertEquals(Arrays.asList("0 {\"v\":1}", "2 null", "2 {\"v\":1}"), accepted);
    }
}
