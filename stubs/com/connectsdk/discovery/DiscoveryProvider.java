// Stand-in for Connect SDK's SSDP discovery provider: sends an SSDP search to the address in the settings ssdp_group/ssdp_port and reads the replies.
package com.connectsdk.discovery;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.command.ServiceCommandError;
import com.osfunapps.remoteforskyindia.App;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import search.types.upnp.UPnPDevice;
import search.types.upnp.UPnPResponseParser;

/**
 * A search runs on its own thread from start until stop or reset closes its socket. Replies are
 * read as the app's UPnP search reads them (description XML, else the Server header).
 */
public class DiscoveryProvider {

    private final DiscoveryManager manager;
    private DatagramSocket socket;

    DiscoveryProvider(DiscoveryManager manager) {
        this.manager = manager;
    }

    synchronized void start() {
        if (socket != null) {
            return;
        }
        try {
            socket = new DatagramSocket();
        } catch (IOException e) {
            manager.onDiscoveryFailed(new ServiceCommandError(e.getMessage()));
            return;
        }
        DatagramSocket searchSocket = socket;
        Thread thread = new Thread(() -> search(searchSocket), "ssdp-discovery");
        thread.setDaemon(true);
        thread.start();
    }

    synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    public void reset() {
        stop();
    }

    private void search(DatagramSocket searchSocket) {
        try {
            InetAddress group = InetAddress.getByName(App.getPrefs().getString("ssdp_group", "239.255.255.250"));
            int port = App.getPrefs().getInt("ssdp_port", 1900);
            byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + group.getHostAddress() + ":" + port
                    + "\r\nMAN: \"ssdp:discover\"\r\nST: ssdp:all\r\nMX: 3\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            searchSocket.send(new DatagramPacket(request, request.length, group, port));
            UPnPResponseParser parser = new UPnPResponseParser();
            byte[] buffer = new byte[1024];
            while (true) {
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                searchSocket.receive(reply);
                String response = new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8);
                UPnPDevice device = UPnPResponseParser.Companion.parseDevice(parser, response);
                if (device != null) {
                    manager.onDeviceFound(new ConnectableDevice(device.getIp(), device.getFriendlyName()));
                }
            }
        } catch (IOException e) {
            // A closed socket is the end of the search, not a failure.
            if (!searchSocket.isClosed()) {
                manager.onDiscoveryFailed(new ServiceCommandError(e.getMessage()));
            }
        }
    }
}
