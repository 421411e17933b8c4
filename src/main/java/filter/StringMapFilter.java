package filter;

import java.util.Map;

/**
 * A service filter given as string key/value pairs.
 */
public class StringMapFilter {
    public final Map<String, String> filters;

    public StringMapFilter(Map<String, String> filters) {
        this.filters = filters;
    }
}
