package discovery.rpc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

/** Test helper: serves a processor on 127.0.0.1 and connects one binary-protocol client to it. */
final class Loopback {
    final TProtocol protocol;
    private final TServer server;
    private final TSocket socket;

    Loopback(TProcessor processor) throws TTransportException {
        // Port 0 lets the system pick a free port, which is read back from the bound socket below.
        TServerSocket serverSocket = new TServerSocket(new InetSocketAddress("127.0.0.1", 0));
        server = new TSimpleServer(new TServer.Args(serverSocket).processor(processor));
        Thread thread = new Thread(server::serve);
        // A daemon thread does not keep the JVM alive if the server is still serving when the
        // tests end.
        thread.setDaemon(true);
        thread.start();
        socket = new TSocket("127.0.0.1", serverSocket.getServerSocket().getLocalPort());
        socket.open();
        protocol = new TBinaryProtocol(socket);
    }

    void close() {
        socket.close();
        server.stop();
    }

    /** Test helper: a handler that keeps the arguments of each call and answers from a table. */
    static final class Recorder implements InvocationHandler {
        final Map<String, Object[]> received = new HashMap<>();
        final Map<String, Object> answers = new HashMap<>();

        <T> T as(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Keyed by method name, so a second call to the same method replaces the first call's
            // arguments; methods with no entry in answers return null.
            received.put(method.getName(), args);
            return answers.get(method.getName());
        }
    }
}
