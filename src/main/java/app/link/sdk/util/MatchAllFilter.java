package app.link.sdk.util;

import discovery.rpc.DescriptionFilter;
import discovery.rpc.Device;

/**
 * A filter with no sid and no unavailable flag: every available device matches.
 */
public class MatchAllFilter extends DescriptionFilter {
    public MatchAllFilter(Device device) {
        this.device = device;
    }
}
