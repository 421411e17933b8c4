/*
 * Holds per-channel settings keyed by Option and orders channels by their priority value, treating
 * a missing or non-Integer priority as 10.
 */
package app.cache.transport;

import java.util.HashMap;
import java.util.Map;

public class ChannelOptions implements Comparable<ChannelOptions> {


    public enum Option {
        PRIORITY("priority"),
        DATA_CHANNEL("dataChannel"),
        DATA_CHANNEL_RELIABILITY("dataChannelReliability");

        public final String key;

        Option(String key) {
            this.key = key;
        }

        @Override
        public String toString() {
            return key;
        }
    }


    public Map<Option, Object> options = new HashMap<>();

    @Override
    public int compareTo(ChannelOptions other) {
        int myPriority = getPriority();
        int otherPriority = other.getPriority();
        // Lower priority sorts first: priorities 1 and 10 give 1 - 10 = -9.
        return myPriority - otherPriority;
    }

    public int getPriority() {
        if (options.containsKey(Option.PRIORITY)) {
            Object val = options.get(Option.PRIORITY);
            if (val instanceof Integer) {
                return ((Integer) val).intValue();
            }
        }
        // Reached when no PRIORITY entry exists or when it holds something other than an Integer.
        return 10;
    }

    public void setPriority(int priority) {
        this.options.put(Option.PRIORITY, new Integer(priority));
    }
}
