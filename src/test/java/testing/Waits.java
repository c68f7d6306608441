package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/** Waits for work that crosses threads: idles the main looper until a condition holds. */
public final class Waits {
    private Waits() {}

    /**
     * Idles before the first check, so a timeout of 0 with a true condition just drains the main
     * looper once.
     */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // Checked after the condition, so it gets one last try past the deadline.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            try {
                // Sleeping gives background threads time to post their results.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The events the game's native side has logged so far, e.g. "onAdEvent adType=1 event=0 reason=". */
    public static List<String> gameEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Game"))
            events.add(item.msg);
        return events;
    }
}
