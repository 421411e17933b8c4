package app.link.sdk.platform.service;

import app.cache.transport.ChannelInfo;
import app.server.ServiceEntry;
import discovery.rpc.Description;
import discovery.rpc.DeviceServiceIface;

import java.util.List;

import org.apache.thrift.TException;

/**
 * Base of a service a WhisperPlayServer hosts on every channel: it registers under its
 * description, and the cache channel hands asObject() to callers in this process.
 */
public abstract class ServiceBase implements ServiceEntry {

    public abstract Object asObject();

    public abstract Class<?>[] getSupportedClasses();

    public abstract Description getRegistrarDescription();

    @Override
    public Description getDescription() {
        return getRegistrarDescription();
    }

    @Override
    public Object getCacheEntry() {
        return asObject();
    }

    @Override
    public AccessDecision checkAccess(ChannelInfo channel) {
        return AccessDecision.ALLOW;
    }

    @Override
    public int getTransportTimeout() {
        return 0;
    }

    @Override
    public void initialize() {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void register(DeviceServiceIface registrar, List<String> channels) throws TException {
        registrar.registerService(getDescription(), channels);
    }
}
