package app.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import workmodel.WorkItem;
import workruntime.DelayScheduler;

@RunWith(RobolectricTestRunner.class)
public class DelayedWorkTrackerTest {
    private final List<Runnable> pending = new ArrayList<>();
    private final List<Long> delays = new ArrayList<>();
    private final List<WorkItem> handedOver = new ArrayList<>();
    private final DelayedWorkTracker tracker = new DelayedWorkTracker(handedOver::add, new DelayScheduler() {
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
        WorkItem item = new WorkItem("sync", System.currentTimeMillis() + 60000);
        tracker.schedule(item);
        assertTrue(delays.get(0) > 59000 && delays.get(0) <= 60000);
        tracker.schedule(item);
        assertEquals(1, pending.size());
        pending.get(0).run();
        assertEquals(item, handedOver.get(0));
        ShadowLog.LogItem log = ShadowLog.getLogsForTag("WM-DelayedWorkTracker").get(0);
        assertEquals("Scheduling work sync", log.msg);

        tracker.cancel("unknown");
        tracker.schedule(new WorkItem("later", 0));
        assertEquals(2, pending.size());
        tracker.cancel("later");
        assertEquals(1, pending.size());
    }
}
