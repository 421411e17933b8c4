package router;

import discovery.rpc.Description;

/**
 * A service an app declares to be started on demand: the router launches it and waits on the
 * launcher until the app registers it.
 */
public interface ServiceLauncher {
    String getAppId();

    Description getDescription();

    void launch();
}
