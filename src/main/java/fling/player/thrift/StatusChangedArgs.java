/*
 * Holds the arguments of an onStatusChanged call (a device uuid, a nested PlayerStatus and a
 * playback position) and both reads and writes them with ids 1 to 3, so what write sends, read
 * restores. isSet[0] records whether position was present, since a long has no null.
 */
package fling.player.thrift;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public final class StatusChangedArgs implements Serializable {
  private static final TField deviceUuidField = new TField("deviceUuid", TType.STRING, (short)1);
  private static final TField statusField = new TField("status", TType.STRUCT, (short)2);
  private static final TField positionField = new TField("position", TType.I64, (short)3);
  public String deviceUuid;
  public PlayerStatus status;
  public long position;
  /**
   * Only position needs a flag; uuid and status use null for absence.
   */
  public boolean[] isSet = new boolean[1];
  
  public void read(TProtocol iprot) throws TException {
    iprot.readStructBegin();
    TField field;
    while (true) {
      field = iprot.readFieldBegin();
      if (field.type == TType.STOP)
        break; 
      switch (field.id) {
        case 1:
          if (field.type == TType.STRING) {
            // A repeated field 1 overwrites the earlier uuid, so the last one read wins.
            this.deviceUuid = iprot.readString();
            break;
          } 
          TProtocolUtil.skip(iprot, field.type);
          break;
        case 2:
          // A new PlayerStatus consumes the nested struct from the same protocol.
          if (field.type == TType.STRUCT) {
            this.status = new PlayerStatus();
            this.status.read(iprot);
            break;
          } 
          TProtocolUtil.skip(iprot, field.type);
          break;
        case 3:
          // If the field never arrives, position stays 0 and isSet[0] stays false.
          if (field.type == TType.I64) {
            this.position = iprot.readI64();
            this.isSet[0] = true;
            break;
          } 
          TProtocolUtil.skip(iprot, field.type);
          break;
        default:
          // Ids other than 1 to 3 are skipped by type, so a struct with extra fields still
          // decodes.
          TProtocolUtil.skip(iprot, field.type);
          break;
      } 
      iprot.readFieldEnd();
    } 
    iprot.readStructEnd();
  }

  /**
   * Written by the player; a null uuid or status is left out, and position only when set.
   */
  public void write(TProtocol oprot) throws TException {
    // read above matches fields by id and type alone, never by this struct name.
    oprot.writeStructBegin(new TStruct("onStatusChanged_args"));
    if (this.deviceUuid != null) {
      oprot.writeFieldBegin(deviceUuidField);
      oprot.writeString(this.deviceUuid);
      oprot.writeFieldEnd();
    }
    if (this.status != null) {
      oprot.writeFieldBegin(statusField);
      // The nested status writes its own struct begin, fields and stop, so this field holds
      // exactly what PlayerStatus.read consumes.
      this.status.write(oprot);
      oprot.writeFieldEnd();
    }
    if (this.isSet[0]) {
      oprot.writeFieldBegin(positionField);
      oprot.writeI64(this.position);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }
}
