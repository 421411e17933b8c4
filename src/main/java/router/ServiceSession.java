package router;

import discovery.rpc.Description;

/**
 * A service an app declares to be started on demand: the router launches it and waits on the
 * session until the app registers it.
 */
public interface ServiceSession {
    String getAppId();

    Description getDescription();

    void launch();
}
