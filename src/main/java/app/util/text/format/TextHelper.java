package app.util.text.format;

import app.connection.Log2;

public final class TextHelper {
    private TextHelper() {
    }

    /**
     * Logs prefix followed by value at debug level.
     */
    public static void logJoined(String prefix, String value, String tag, Throwable t) {
        Log2.debug(tag, prefix + value, t);
    }
}
