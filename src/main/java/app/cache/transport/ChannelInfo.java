package app.cache.transport;

/**
 * A channel services can be offered on, by name.
 */
public class ChannelInfo {
    public final String name;

    public ChannelInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
