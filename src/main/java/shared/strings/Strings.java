/*
 * builderOf appends each part's string form in order to a new StringBuilder, writing null parts as
 * null; concat joins two strings.
 */
package shared.strings;

/**
 * Builds log and name strings from parts.
 */
public final class Strings {
    private Strings() {
    }

    public static StringBuilder builderOf(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder;
    }

    public static String concat(String a, String b) {
        return a + b;
    }
}
