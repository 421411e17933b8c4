package fling.controller.impl;

/**
 * Handler type of the status callback service. StatusChangeProcessor dispatches onStatusChanged
 * to the listeners in DeviceRegistry itself, so no method is declared here.
 */
public interface StatusCallbackHandler {
}
