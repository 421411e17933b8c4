/*
 * Runs a subclass's verify on each device queued through add. start launches a thread pool and a
 * daemon dispatcher thread, which blocks on the queue and submits one check per device. add may be
 * called before start, and those devices wait in the queue until the dispatcher runs.
 */
package app.link.sdk.router.verifier;

import app.connection.Log2;
import app.connection.ThreadPool;
import discovery.rpc.Device;
import router.DiscoveryManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

/**
 * Checks the devices handed to it, one by one: a dispatcher thread takes them from the queue and
 * runs each check on the executor (on its own thread when the executor is busy).
 */
public abstract class DeviceVerifier {
    public static final long WAIT_TIMEOUT = 2000L;
    public static final long SHUTDOWN_TIMEOUT = 5000L;

    public final DiscoveryManager manager;
    /**
     * The queue is unbounded, so add never blocks, and a device added twice is checked twice. A
     * null device is refused by the queue with a NullPointerException.
     */
    public final BlockingQueue<Device> queue = new LinkedBlockingQueue<Device>();
    public final ThreadPool executor;
    public Thread dispatcher;

    public DeviceVerifier(DiscoveryManager manager, String name) {
        this.manager = manager;
        this.executor = new ThreadPool(name);
    }

    public synchronized void start() {
        executor.start(2, null, true);
        dispatcher = new Thread(new Runnable() {
            @Override
            public void run() {
                dispatch();
            }
        }, executor.name + "_dispatcher");
        // Daemon, so a dispatcher still waiting on the queue doesn't keep the process alive.
        dispatcher.setDaemon(true);
        dispatcher.start();
    }

    public void add(Device device) {
        queue.add(device);
    }

    public void dispatch() {
        try {
            // The loop stops when the thread is interrupted. The interrupt is either seen here
            // between devices or arrives as the InterruptedException from take.
            while (!Thread.currentThread().isInterrupted()) {
                final Device device = queue.take();
                Runnable check = new Runnable() {
                    @Override
                    public void run() {
                        verify(device);
                    }
                };
                try {
                    executor.submit(executor.name, check);
                } catch (RejectedExecutionException e) {
                    // A rejected check runs on the dispatcher thread itself, so the device isn't
                    // dropped, but the next device waits until this check ends.
                    check.run();
                }
            }
        } catch (InterruptedException e) {
            Log2.debug(executor.name, "Dispatcher stopped", null);
        }
    }

    public abstract void verify(Device device);
}
