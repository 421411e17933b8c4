package app.link.sdk.platform.service;

import core.ServiceManager;

/**
 * The app this process runs for: a caller in this process is this app.
 */
public class AppContext {
    private static final AppContext INSTANCE = new AppContext();

    public static AppContext instance() {
        return INSTANCE;
    }

    public String callingAppId() {
        return ServiceManager.getInstance().getAppId();
    }
}
