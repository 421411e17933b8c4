package fling.controller.impl;

import app.cache.transport.ChannelInfo;
import app.server.CallbackService;
import discovery.rpc.Description;
import discovery.rpc.Listener;

import org.apache.thrift.TProcessor;

/**
 * A callback service the controller hosts on a WhisperPlayServer, such as the status callback a
 * player sends onStatusChanged to (with a StatusChangeProcessor) or a registrar listener. The
 * registrar names it: the Listener it returns carries the sid and this device. Other devices
 * call it, so it is offered on inet only, not on the in-process cache channel.
 */
public class HostedCallback implements CallbackService {
    public final String callbackName;
    public final TProcessor processor;
    public Listener registration;

    public HostedCallback(String callbackName, TProcessor processor) {
        this.callbackName = callbackName;
        this.processor = processor;
    }

    @Override
    public Listener getListener() {
        return registration;
    }

    @Override
    public String getCallbackName() {
        return callbackName;
    }

    @Override
    public void setRegistration(Listener registration) {
        this.registration = registration;
    }

    @Override
    public AccessDecision checkAccess(ChannelInfo channel) {
        return "inet".equals(channel.getName()) ? AccessDecision.ALLOW : AccessDecision.DENY;
    }

    @Override
    public int getTransportTimeout() {
        return 0;
    }

    /**
     * Not offered on the cache channel, so never asked for.
     */
    @Override
    public Object getCacheEntry() {
        return null;
    }

    /**
     * Access level, version and security the registrar gives the callback.
     */
    @Override
    public Description getDescription() {
        return new Description(callbackName, null, 0, 0, 0, (short) 0);
    }

    @Override
    public TProcessor getProcessor() {
        return processor;
    }

    @Override
    public void initialize() {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
