package app.connection;

/**
 * Runs one-off work on its own named thread.
 */
public final class TaskRunner {
    private TaskRunner() {
    }

    public static void runNamed(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }
}
