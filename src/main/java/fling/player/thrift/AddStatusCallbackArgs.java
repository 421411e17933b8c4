/*
 * Wraps the listener passed to addStatusCallback; the descriptor marks it as struct field 1, which
 * is written only when the listener is non-null.
 */
package fling.player.thrift;

import discovery.rpc.Listener;

import java.io.Serializable;

import org.apache.thrift.protocol.TField;

public final class AddStatusCallbackArgs implements Serializable {
    /**
     * Type 12 is the Thrift struct type, so the listener goes on the wire as a nested struct.
     */
    public static final TField CALLBACK_FIELD_DESC = new TField("cb", (byte) 12, (short) 1);
    public Listener callback;

    public AddStatusCallbackArgs(final Listener listener) {
        this.callback = listener;
    }
}
