package workruntime;

/**
 * Runs a runnable after a delay in milliseconds; the tracker's caller supplies it.
 */
public interface DelayScheduler {
    void scheduleWithDelay(long delayMillis, Runnable runnable);

    void cancel(Runnable runnable);
}
