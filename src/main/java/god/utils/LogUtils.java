/*
 * Wraps android.util.Log so each level takes any number of parts, joined with no separator, under
 * the given tag; error also hands the throwable to Log.e for its stack trace. makeLogTag uses the
 * class's simple name.
 */
package god.utils;

import android.util.Log;

/**
 * Logging helpers: each message is the given parts joined in order.
 */
public class LogUtils {

    public static String makeLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    /**
     * Example: join("count=", 3) gives "count=3"; a null part appends "null".
     */
    private static String join(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    public static void log(String tag, Object... messages) {
        Log.i(tag, join(messages));
    }

    public static void logDetails(String tag, Object... messages) {
        Log.v(tag, join(messages));
    }

    public static void debug(String tag, Object... messages) {
        Log.d(tag, join(messages));
    }

    public static void warn(String tag, Object... messages) {
        Log.w(tag, join(messages));
    }

    public static void error(String tag, Throwable t, Object... messages) {
        Log.e(tag, join(messages), t);
    }
}
