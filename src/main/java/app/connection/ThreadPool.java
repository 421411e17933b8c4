package app.connection;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fixed number of named threads without a queue: when every thread is busy, execute and submit
 * throw RejectedExecutionException.
 */
public class ThreadPool {
    public final String name;
    public ThreadPoolExecutor executor;
    public final Set<Task> running = ConcurrentHashMap.newKeySet();

    public ThreadPool(String name) {
        this.name = name;
    }

    /**
     * threadFactory may be null for daemon (or not) threads named after the pool.
     */
    public synchronized void start(int threads, ThreadFactory threadFactory, final boolean daemon) {
        if (threadFactory == null) {
            final AtomicInteger count = new AtomicInteger();
            threadFactory = new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, name + "_" + count.incrementAndGet());
                    thread.setDaemon(daemon);
                    return thread;
                }
            };
        }
        executor = new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
                new SynchronousQueue<Runnable>(), threadFactory);
    }

    public void execute(final Task task) {
        if (executor == null) {
            throw new RejectedExecutionException("Pool " + name + " not started");
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                running.add(task);
                try {
                    task.run();
                } finally {
                    running.remove(task);
                }
            }
        });
    }

    public void submit(final String taskName, final Runnable runnable) {
        execute(new Task(taskName, null) {
            @Override
            public void doRun() {
                runnable.run();
            }
        });
    }

    /**
     * Waits graceTimeout ms for the tasks to end, then interrupts the running ones and waits for
     * the rest of stopTimeout.
     */
    public void shutdown(long stopTimeout, long graceTimeout) {
        ThreadPoolExecutor pool = executor;
        if (pool == null) {
            return;
        }
        pool.shutdown();
        try {
            if (!pool.awaitTermination(graceTimeout, TimeUnit.MILLISECONDS)) {
                for (Task task : running) {
                    task.interrupt();
                }
                pool.shutdownNow();
                pool.awaitTermination(Math.max(0L, stopTimeout - graceTimeout), TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Work run by the pool. The thread carries the task's name while it runs; interrupt() is
     * called when the pool stops and the task is still running.
     */
    public abstract static class Task implements Runnable {
        public final String taskName;

        public Task(String taskName, String description) {
            this.taskName = taskName;
        }

        public abstract void doRun();

        public void interrupt() {
        }

        @Override
        public final void run() {
            Thread thread = Thread.currentThread();
            String oldName = thread.getName();
            if (taskName != null) {
                thread.setName(taskName);
            }
            try {
                doRun();
            } finally {
                thread.setName(oldName);
            }
        }
    }
}
