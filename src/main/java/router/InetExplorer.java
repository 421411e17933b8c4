/*
 * Reads the peer addresses from the remote settings each time it needs them, resolves each to a
 * route through the inet channel factory, and matches known devices by that route. search runs one
 * background thread that exchanges with each peer until cancelled, then reports searchComplete.
 * setDiscoverable runs a named task that either exchanges with each peer or tells it this device's
 * services are gone. exchange uses a key set to keep two exchanges with the same device from
 * running at once.
 */
package router;

import app.common.text.StringUtils;
import app.connection.Log2;
import app.connection.ServiceConnection;
import app.connection.TaskRunner;
import app.connection.TransportUtils;
import core.ServiceManager;
import discovery.rpc.Description;
import discovery.rpc.Device;
import discovery.rpc.DeviceServiceList;
import discovery.rpc.RemoteServiceApi;
import discovery.rpc.RemoteServiceClient;
import discovery.rpc.Route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.TException;

/**
 * Explorer of the "inet" channel: it looks for devices at the addresses ("host:port" of their
 * router, comma separated) of the setting PEERS_SETTING, and reaches them through their
 * device-services service (RemoteServiceApi).
 */
public class InetExplorer implements Explorer {
    private static final String TAG = "InetExplorer";
    public static final String PEERS_SETTING = "discovery.inet.peers";
    public static final Description DEVICE_SERVICES =
            new Description(TransportUtils.DEVICE_SERVICES_SID, null, 0, 0, 0, (short) 0);

    public final DiscoveryManager manager;
    public volatile boolean cancelled;
    public volatile Thread searchThread;
    /**
     * Keys of exchanges in progress: the device's uuid, or else "ipv4:port" of its inet route.
     */
    public final Set<String> exchanging = ConcurrentHashMap.newKeySet();

    public InetExplorer(DiscoveryManager manager) {
        this.manager = manager;
    }

    @Override
    public String getName() {
        return "inet";
    }

    @Override
    public String getChannel() {
        return "inet";
    }

    @Override
    public void start() {
        // Only clears the cancel flag; no search begins until search is called.
        cancelled = false;
    }

    @Override
    public void stop(boolean wait) {
        cancelSearch();
        Thread thread = searchThread;
        // Waits for the search thread to end when asked, restoring the interrupt flag if the wait
        // is interrupted.
        if (wait && thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void reset() {
        exchanging.clear();
    }

    @Override
    public synchronized void search() {
        // A running search is left to finish; being synchronized makes this check and the thread
        // start one step for concurrent callers.
        if (searchThread != null) {
            return;
        }
        cancelled = false;
        searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (Device peer : peers()) {
                        // Cancellation is checked between peers, so an exchange already under way
                        // completes.
                        if (cancelled) {
                            break;
                        }
                        exchange(peer);
                    }
                } finally {
                    // The thread is cleared so a later search can start, and searchComplete is
                    // reported even after a cancel or an exception.
                    searchThread = null;
                    manager.searchComplete(InetExplorer.this);
                }
            }
        }, "InetExplorer_search");
        searchThread.setDaemon(true);
        searchThread.start();
    }

    @Override
    public void cancelSearch() {
        cancelled = true;
    }

    @Override
    public void setDiscoverable(final boolean discoverable) {
        TaskRunner.runNamed("InetExplorer_discoverable", new Runnable() {
            @Override
            public void run() {
                for (Device peer : peers()) {
                    if (discoverable) {
                        exchange(peer);
                    } else {
                        tellLost(peer);
                    }
                }
            }
        });
    }

    @Override
    public boolean exchange(Device device) {
        Route route = device.routes == null ? null : device.routes.get(getChannel());
        String key = device.uuid != null ? device.uuid : route == null ? "" : route.ipv4 + ":" + route.unsecurePort;
        // A second exchange with the same key while the first is running returns true at once
        // without contacting the device; the key is removed in finally.
        if (!exchanging.add(key)) {
            return true;
        }
        ServiceConnection<RemoteServiceApi, RemoteServiceClient> connection = connect(device);
        try {
            // Sends this device's services and the explorer name; the reply's device and services
            // go to servicesFound, replacing what the store held. Only a TException yields false,
            // and other exceptions propagate after the finally block.
            DeviceServiceList theirs = connection.connect().exchangeDeviceServices(manager.localServices(), getName());
            if (theirs != null && theirs.device != null) {
                manager.servicesFound(theirs.device, theirs.services, this);
            }
            return true;
        } catch (TException e) {
            Log2.info(TAG, "No device services at " + device.routes + ": " + e.getMessage(), null);
            return false;
        } finally {
            connection.close();
            exchanging.remove(key);
        }
    }

    @Override
    public boolean isReachable(Device device) {
        ServiceConnection<RemoteServiceApi, RemoteServiceClient> connection = connect(device);
        try {
            // Any exception, including a failure to connect, counts as unreachable.
            return connection.connect().getFullDeviceInfo() != null;
        } catch (Exception e) {
            return false;
        } finally {
            connection.close();
        }
    }

    public void tellLost(Device device) {
        ServiceConnection<RemoteServiceApi, RemoteServiceClient> connection = connect(device);
        try {
            DeviceServiceList ours = manager.localServices();
            // Tells the peer that these services are lost; a failure is only logged.
            connection.connect().remoteServicesLost(ours.device, ours.services, getName());
        } catch (Exception e) {
            Log2.info(TAG, "Could not tell " + device.routes + " of lost services: " + e.getMessage(), null);
        } finally {
            connection.close();
        }
    }

    public ServiceConnection<RemoteServiceApi, RemoteServiceClient> connect(Device device) {
        return new ServiceConnection<RemoteServiceApi, RemoteServiceClient>(device, DEVICE_SERVICES,
                new RemoteServiceClient.ClientFactory(), null);
    }

    /**
     * The devices of the setting, known ones as the registrar knows them.
     */
    public List<Device> peers() {
        String setting = ServiceManager.getInstance().remoteSettings.values.get(PEERS_SETTING);
        if (StringUtils.isBlank(setting)) {
            // A missing or blank setting means no peers.
            return Collections.emptyList();
        }
        List<Device> peers = new ArrayList<Device>();
        for (String address : setting.split(",")) {
            Route route = ServiceManager.getInstance().getChannelFactory(getChannel()).getRoute(address.trim());
            if (route == null) {
                continue;
            }
            // A known device is used with its uuid and routes; otherwise a bare device with only
            // the inet route and no uuid.
            Device device = manager.deviceAt(getChannel(), route);
            if (device == null) {
                device = new Device();
                device.routes = new HashMap<String, Route>();
                device.routes.put(getChannel(), route);
            }
            peers.add(device);
        }
        return peers;
    }
}
