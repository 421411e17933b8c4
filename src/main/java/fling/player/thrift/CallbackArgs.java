package fling.player.thrift;

import discovery.rpc.Listener;

import java.io.Serializable;

import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TType;

/**
 * Argument struct carrying a Listener as struct field 1, named "cb".
 */
public final class CallbackArgs implements Serializable {
  public static final TField callbackField = new TField("cb", TType.STRUCT, (short)1);
  public Listener callback;
  
  public CallbackArgs(Listener cb) {
    this.callback = cb;
  }
}
