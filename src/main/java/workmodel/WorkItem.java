package workmodel;

/**
 * A unit of work: its id and the time it is next due to run.
 */
public class WorkItem {
    public final String id;
    private final long nextRunTime;

    public WorkItem(String id, long nextRunTime) {
        this.id = id;
        this.nextRunTime = nextRunTime;
    }

    /**
     * Milliseconds since the epoch.
     */
    public long nextRunTime() {
        return nextRunTime;
    }
}
