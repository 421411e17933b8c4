/*
 * Exercises the WhisperLink transport end to end over loopback. Each serveOne task accepts one
 * connection on the server transport and answers it with a RegistrarProcessor over a proxy
 * registrar. The client side goes either through ServiceConnection or through a
 * WhisperLinkTransport built directly in call. setUp fills the shared ServiceManager singleton and
 * the cache registry, and tearDown empties their maps again, because every test reuses the same
 * instance.
 */
package app.cache.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import app.connection.ServiceConnection;
import app.connection.TransportUtils;
import com.amazon.whisperlink.exception.WPTException;
import core.ServiceManager;
import discovery.rpc.Description;
import discovery.rpc.Device;
import discovery.rpc.DeviceServiceIface;
import discovery.rpc.RegistrarProcessor;
import discovery.rpc.ExplorerServiceClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WhisperLinkTransportTest {
    private static final Description ECHO = new Description("echo", null, 0, 0, 0, (short) 0);

    private final ServiceManager manager = ServiceManager.getInstance();
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor();
    private final InetTransportFactory inet = new InetTransportFactory();
    private Device local;
    private DeviceServiceIface registrar;
    private WhisperLinkServerTransport server;

    @Before
    public void setUp() {
        local = new Device();
        local.uuid = "uuid-1";
        local.name = "device-1";
        local.setType(1);
        manager.localDevice = local;
        manager.appId = "app-1";
        manager.transportFactories.put("cache", new CacheTransportFactory());
        manager.transportFactories.put("inet", inet);
        // the registrar knows one local service, echo
        registrar = (DeviceServiceIface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DeviceServiceIface.class},
                (proxy, method, args) -> method.getName().equals("getServicesByDevice") ? Collections.singletonList(ECHO) : null);
        // Registering the proxy under the registrar sid lets the cache channel hand it out
        // directly. Every proxy method other than getServicesByDevice returns null.
        CacheTransport.registry.put(TransportUtils.REGISTRAR_SID, registrar);
    }

    @After
    public void tearDown() {
        // These maps belong to shared objects, so entries left here would leak into the next test.
        // shutdownNow also interrupts a serveOne task still running.
        CacheTransport.registry.clear();
        manager.transportFactories.clear();
        manager.services.clear();
        serverThread.shutdownNow();
        if (server != null) {
            server.close();
        }
    }

    /**
     * Accepts one connection and answers its calls with the registrar's processor; returns the
     * peer's app id.
     */
    private Future<String> serveOne() {
        // The executor has one thread, so serveOne tasks run in the order they are queued, and
        // each takes the next accepted connection. The peer app id is read after the processor has
        // handled one call.
        return serverThread.submit(() -> {
            WhisperLinkTransport accepted = (WhisperLinkTransport) server.accept();
            accepted.writeResponseHeaders();
            new RegistrarProcessor<>(registrar).process(accepted.getProtocol(), accepted.getProtocol());
            accepted.close();
            return accepted.getPeerAppId();
        });
    }

    private WhisperLinkServerTransport listenOnLoopback() throws Exception {
        server = new WhisperLinkServerTransport(new TServerSocket(new InetSocketAddress("127.0.0.1", 0)), "inet");
        server.listen();
        return server;
    }

    /**
     * Connects to server as device and asks for the services of the local device.
     */
    private List<Description> call(Device device) throws Exception {
        int port = ((TServerSocket) server.serverTransport).getServerSocket().getLocalPort();
        // The given device goes into the client transport, which is how the refused-handshake test
        // varies the identity. close runs in finally, so a failed open or call still releases the
        // socket.
        WhisperLinkTransport client = new WhisperLinkTransport(new TSocket("127.0.0.1", port, 5000), null, ECHO, device,
                null, true, null, null, "inet", null, false, null, 0, null, null, null);
        try {
            client.open();
            return new ExplorerServiceClient(client.getProtocol(), client.getProtocol()).getServicesByDevice(local);
        } finally {
            client.close();
        }
    }

    @Test
    public void connectionHandshakesOverInetThenCalls() throws Exception {
        // Here the server comes from the transport provider instead of listenOnLoopback, and
        // ServiceConnection has to pick the inet channel itself. The future's value shows the
        // server saw manager.appId from setUp as the peer app id.
        server = (WhisperLinkServerTransport) TransportProvider.Holder.instance.createTransport(ECHO, inet, 5000);
        server.listen();
        Future<String> served = serveOne();

        ServiceConnection<DeviceServiceIface, ExplorerServiceClient> connection =
                new ServiceConnection<>(ECHO, new ExplorerServiceClient.ClientFactory());
        List<Description> services = connection.connect().getServicesByDevice(local);

        assertEquals("echo", services.get(0).sid);
        assertEquals("inet", connection.channel);
        assertEquals(200, ((WhisperLinkTransport) connection._transport).responseCode);
        connection.close();
        assertEquals("app-1", served.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void refusedHandshakesLeaveTheListenerServing() throws Exception {
        listenOnLoopback();
        int port = ((TServerSocket) server.serverTransport).getServerSocket().getLocalPort();

        // no device uuid: 401, seen by the client as 1005
        serveOne();
        // The served task for this refused connection is never awaited; only the final call shows
        // the listener still accepts.
        Device anonymous = new Device();
        anonymous.name = "anonymous";
        try {
            call(anonymous);
            fail();
        } catch (WPTException e) {
            assertEquals(1005, e.getType());
        }

        // a device type that is no number: 400
        serveOne();
        // The headers are written by hand so that the device type header can carry text. Only the
        // first status line of the answer is read.
        try (Socket raw = new Socket("127.0.0.1", port)) {
            raw.setSoTimeout(5000);
            raw.getOutputStream().write(("POST /whisperlink HTTP/1.0\r\nx-amzn-dev-uuid:uuid-2\r\nx-amzn-dev-name:d\r\n"
                    + "x-amzn-dev-type:tv\r\nx-amzn-svc-uuid:echo\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            String status = new BufferedReader(new InputStreamReader(raw.getInputStream(), StandardCharsets.UTF_8)).readLine();
            assertEquals("HTTP/1.0 400 Fail", status);
        }

        // This task starts only after the two earlier ones have ended, because the executor has a
        // single thread.
        Future<String> served = serveOne();
        assertEquals("echo", call(local).get(0).sid);
        served.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void tokenCheckDecidesTheAnswer() throws Exception {
        // The one-element array lets the proxy's lambda read a status that the test changes later.
        // checkToken answers with that status, and every other method answers null.
        final TokenValidation.AuthStatus[] status = {TokenValidation.AuthStatus.UNKNOWN_DEVICE};
        manager.services.put(AuthTokenManager.class, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AuthTokenManager.class},
                (proxy, method, args) -> method.getName().equals("checkToken") ? new TokenValidation.AuthCheckResult(status[0]) : null));
        listenOnLoopback();

        serveOne();
        try {
            call(local);
            fail();
        } catch (WPTException e) {
            assertEquals(1008, e.getType());
        }

        // The same listening server takes the next connection; only the token status differs.
        status[0] = TokenValidation.AuthStatus.SUCCESS;
        Future<String> served = serveOne();
        assertEquals("echo", call(local).get(0).sid);
        served.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void cacheChannelHandsOverTheLocalObject() throws Exception {
        // createRegistrar finds the proxy that setUp put in CacheTransport.registry. The cache
        // channel returns that very object, not a client over a socket.
        ServiceConnection<DeviceServiceIface, ExplorerServiceClient> connection = TransportUtils.createRegistrar();
        assertSame(registrar, connection.connect());
        assertEquals("cache", connection.channel);
    }
}
