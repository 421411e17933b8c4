package app.server;

import discovery.rpc.Listener;

/**
 * A hosted callback: the registrar gives it a generated sid, kept in the Listener it returns.
 */
public interface CallbackService extends Callback {
    Listener getListener();

    String getCallbackName();

    void setRegistration(Listener registration);
}
