package com.amazon.whisperlink.service.fling.media;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Error a player call reports in its result struct, field 1. The client reads it and throws it.
 */
public class SimplePlayerException extends TException {
  public static final TField messageField = new TField("message", TType.STRING, (short)1);
  public String message;

  public SimplePlayerException() {
  }

  public SimplePlayerException(String message) {
    this.message = message;
  }

  @Override
  public String getMessage() {
    return this.message;
  }

  /**
   * Unknown ids and a field 1 of another type are skipped; message then stays null.
   */
  public void read(TProtocol iprot) throws TException {
    iprot.readStructBegin();
    while (true) {
      TField field = iprot.readFieldBegin();
      if (field.type == TType.STOP)
        break;
      if (field.id == 1 && field.type == TType.STRING) {
        this.message = iprot.readString();
      } else {
        TProtocolUtil.skip(iprot, field.type);
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }

  public void write(TProtocol oprot) throws TException {
    oprot.writeStructBegin(new TStruct("SimplePlayerException"));
    if (this.message != null) {
      oprot.writeFieldBegin(messageField);
      oprot.writeString(this.message);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  /**
   * Writes the result of a player call that returns nothing: only the error, in the given field and
   * left out when null.
   */
  public static void writeResult(String name, TField field, SimplePlayerException error, TProtocol oprot) throws TException {
    oprot.writeStructBegin(new TStruct(name));
    if (error != null) {
      oprot.writeFieldBegin(field);
      error.write(oprot);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }
}
