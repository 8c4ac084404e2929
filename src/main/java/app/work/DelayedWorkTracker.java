package app.work;

import java.util.HashMap;
import java.util.Map;

import workmodel.WorkItem;
import workruntime.DelayScheduler;
import workruntime.WorkLogger;

/**
 * Keeps at most one pending delayed runnable per work id and hands the item to the scheduler once
 * its delay ends.
 */
public class DelayedWorkTracker {
    static final String TAG = WorkLogger.makeTag("DelayedWorkTracker");
    final WorkScheduler scheduler;
    private final DelayScheduler runnableScheduler;
    private final Map scheduledRunnables;

    public DelayedWorkTracker(WorkScheduler workScheduler, DelayScheduler delayScheduler) {
        this.scheduler = workScheduler;
        this.runnableScheduler = delayScheduler;
        this.scheduledRunnables = new HashMap();
    }

    public void schedule(WorkItem workItem) {
        // Rescheduling the same id cancels the earlier runnable first, so the item is handed over
        // only once.
        Runnable runnable = (Runnable) this.scheduledRunnables.remove(workItem.id);
        if (runnable != null) {
            this.runnableScheduler.cancel(runnable);
        }
        Runnable runnable2 = new Runnable() {
            @Override
            public void run() {
                WorkLogger.get().log(DelayedWorkTracker.TAG, String.format("Scheduling work %s", workItem.id));
                DelayedWorkTracker.this.scheduler.schedule(workItem);
            }
        };
        this.scheduledRunnables.put(workItem.id, runnable2);
        long currentTimeMillis = System.currentTimeMillis();
        // Delay is the time left until nextRunTime; a run time already past gives zero or a
        // negative delay.
        this.runnableScheduler.scheduleWithDelay(workItem.nextRunTime() - currentTimeMillis, runnable2);
    }

    /**
     * An unknown id does nothing.
     */
    public void cancel(String str) {
        Runnable runnable = (Runnable) this.scheduledRunnables.remove(str);
        if (runnable != null) {
            this.runnableScheduler.cancel(runnable);
        }
    }
}
