package app.server;

import discovery.rpc.DeviceServiceIface;

import java.util.List;

import org.apache.thrift.TException;

/**
 * A hosted service that registers itself with the registrar.
 */
public interface ServiceEntry extends Callback {
    void register(DeviceServiceIface registrar, List<String> channels) throws TException;
}
