/*
 * Carries the exception of a setMediaSource call and writes it as "setMediaSource_result" through
 * SimplePlayerException.writeResult with name, descriptor and error.
 */
package fling.player.thrift;

import com.amazon.whisperlink.service.fling.media.SimplePlayerException;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TType;

/**
 * Result holder for a SimplePlayerException, declared as struct field 1 named "ue".
 */
public final class SetMediaSourceResult implements Serializable {
  public SimplePlayerException error;
  
  private static final TField ErrorField = new TField("ue", TType.STRUCT, (short)1);

  public void write(TProtocol oprot) throws TException {
    // error may be null when no exception is set.
    SimplePlayerException.writeResult("setMediaSource_result", ErrorField, this.error, oprot);
  }
}
