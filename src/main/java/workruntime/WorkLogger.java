package workruntime;

import android.util.Log;

import app.log.LogSink;

/**
 * The log the work code writes to: the Android log, under tags that name the work code.
 */
public abstract class WorkLogger {
    private static final String PREFIX = "WM-";
    private static final LogSink SINK = new LogSink() {
        @Override
        public void log(String tag, String message) {
            Log.d(tag, message);
        }
    };

    public static String makeTag(String name) {
        return PREFIX + name;
    }

    public static LogSink get() {
        return SINK;
    }
}
