/*
 * Null-tolerant string checks and a bit test for Thrift enum flags.
 */
package app.common.text;

import org.apache.thrift.TEnum;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * True when value has the bits of flag.
     */
    public static boolean hasFlag(int value, TEnum flag) {
        // E.g. value 6 and a flag of value 2 give true; a flag of several bits matches when any
        // one of them is set.
        return (value & flag.getValue()) != 0;
    }
}
