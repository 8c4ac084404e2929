package app.log;

/**
 * Receives tagged log lines; implementations decide where each message goes.
 */
public interface LogSink {
    void log(String tag, String message);
}
