/*
 * Checks DelayedWorkTracker against two recording fakes: one keeps the specs handed to the wrapped
 * scheduler, the other keeps each delayed runnable and its delay. The test schedules, reschedules
 * and cancels work by id, and runs a pending runnable by hand as if its delay had passed.
 */
package app.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import androidx.work.RunnableScheduler;
import androidx.work.impl.Scheduler;
import androidx.work.impl.model.WorkSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DelayedWorkTrackerTest {
    /**
     * The fake RunnableScheduler fills pending and delays, and its cancel removes from pending;
     * handedOver collects every spec passed to the wrapped scheduler.
     */
    private final List<Runnable> pending = new ArrayList<>();
    private final List<Long> delays = new ArrayList<>();
    private final List<WorkSpec> handedOver = new ArrayList<>();
    private final DelayedWorkTracker tracker = new DelayedWorkTracker(new Scheduler() {
        @Override
        public void schedule(WorkSpec... workSpecs) {
            handedOver.addAll(Arrays.asList(workSpecs));
        }

        @Override
        public void cancel(String workSpecId) {
        }

        @Override
        public boolean hasLimitedSchedulingSlots() {
            return false;
        }
    }, new RunnableScheduler() {
        @Override
        public void scheduleWithDelay(long delayMillis, Runnable runnable) {
            delays.add(delayMillis);
            pending.add(runnable);
        }

        @Override
        public void cancel(Runnable runnable) {
            pending.remove(runnable);
        }
    });

    @Test
    public void schedulesReschedulesAndCancels() {
        WorkSpec item = new WorkSpec("sync", "Worker");
        item.initialDelay = 60000;
        tracker.schedule(item);
        // The delay must be above 59000 ms and at most 60000 ms, which leaves a second of slack
        // for the time that passes before it is measured.
        assertTrue(delays.get(0) > 59000 && delays.get(0) <= 60000);
        tracker.schedule(item);
        // Scheduling the same id again cancels the earlier runnable, so only one stays pending.
        assertEquals(1, pending.size());
        // Running the pending runnable counts as the delay running out: the item goes to the
        // wrapped scheduler and a line is logged under the WM- tag.
        pending.get(0).run();
        assertEquals(item, handedOver.get(0));
        ShadowLog.LogItem log = ShadowLog.getLogsForTag("WM-DelayedWorkTracker").get(0);
        assertEquals("Scheduling work sync", log.msg);

        // An unknown id changes nothing. Scheduling another spec adds a second pending runnable,
        // and cancelling by its id removes only that one.
        tracker.cancel("unknown");
        tracker.schedule(new WorkSpec("later", "Worker"));
        assertEquals(2, pending.size());
        tracker.cancel("later");
        assertEquals(1, pending.size());
    }
}
