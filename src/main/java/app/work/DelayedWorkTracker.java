/*
 * Delays handing a WorkSpec to the wrapped Scheduler until its next run time, keeping at most one
 * pending runnable per work id in scheduledRunnables. schedule replaces any pending runnable for
 * the same id; cancel removes it and cancels it with the RunnableScheduler.
 */
package app.work;

import java.util.HashMap;
import java.util.Map;

import androidx.work.Logger;
import androidx.work.RunnableScheduler;
import androidx.work.impl.Scheduler;
import androidx.work.impl.model.WorkSpec;

public class DelayedWorkTracker {
    static final String TAG = Logger.tagWithPrefix("DelayedWorkTracker");
    final Scheduler scheduler;
    private final RunnableScheduler runnableScheduler;
    private final Map scheduledRunnables;

    public DelayedWorkTracker(Scheduler workScheduler, RunnableScheduler delayScheduler) {
        this.scheduler = workScheduler;
        this.runnableScheduler = delayScheduler;
        this.scheduledRunnables = new HashMap();
    }

    public void schedule(WorkSpec workItem) {
        // Rescheduling an id cancels its earlier runnable, so only the latest schedule call for
        // that id fires.
        Runnable runnable = (Runnable) this.scheduledRunnables.remove(workItem.id);
        if (runnable != null) {
            this.runnableScheduler.cancel(runnable);
        }
        Runnable delayedRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.get().debug(DelayedWorkTracker.TAG, String.format("Scheduling work %s", workItem.id));
                DelayedWorkTracker.this.scheduler.schedule(workItem);
            }
        };
        // The entry stays in the map after the runnable has run; the next schedule or cancel for
        // that id removes it.
        this.scheduledRunnables.put(workItem.id, delayedRunnable);
        // Delay is the time left until the next run time; a run time already past gives zero or a
        // negative delay.
        this.runnableScheduler.scheduleWithDelay(workItem.calculateNextRunTime() - System.currentTimeMillis(), delayedRunnable);
    }

    public void cancel(String workId) {
        Runnable runnable = (Runnable) this.scheduledRunnables.remove(workId);
        if (runnable != null) {
            this.runnableScheduler.cancel(runnable);
        }
    }
}
