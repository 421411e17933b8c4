package app.cache.transport;

/**
 * A channel together with whether this process can serve on it.
 */
public class SupportedChannel extends ChannelInfo {
    public final boolean supported;

    public SupportedChannel(String name, boolean supported) {
        super(name);
        this.supported = supported;
    }

    public boolean isSupported() {
        return supported;
    }
}
