package app.work;

import workmodel.WorkItem;

/**
 * Runs work handed over once its delay has passed; the tracker's caller supplies it.
 */
public interface WorkScheduler {
    void schedule(WorkItem workItem);
}
