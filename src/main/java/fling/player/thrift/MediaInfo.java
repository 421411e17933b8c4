/*
 * Represents a media item as three optional strings (source, metadata and extra) and moves it
 * through a Thrift protocol with read and write, which use the same ids 1 to 3, so a written
 * struct reads back into the same fields. A null field means absent: write leaves it out, read
 * leaves it untouched, toString prints null, and equals and compareTo treat two absent fields as
 * equal. compareTo orders by source, then metadata, then extra.
 */
package fling.player.thrift;

import java.io.Serializable;

import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

import app.util.thrift.helpers.ThriftArgsWriter;

public class MediaInfo implements Comparable, Serializable {
  public String source;
  public String metadata;
  public String extra;
  
  public static final TField sourceField = new TField("source", TType.STRING, (short)1);
  public static final TField metadataField = new TField("metadata", TType.STRING, (short)2);
  public static final TField extraField = new TField("extra", TType.STRING, (short)3);
  
  public int compareTo(Object obj) {
    // An object of another class orders by class name, before any field is looked at.
    if (!(MediaInfo.class.equals(obj.getClass()))) return MediaInfo.class.getName().compareTo(obj.getClass().getName()); 
    // Presence is compared before value, so a null field sorts before a present one: a null source
    // against "a" compares false to true and gives a negative result.
    int lastComparison = TBaseHelper.compareTo(this.source != null, ((MediaInfo)obj).source != null);
    if (lastComparison != 0) return lastComparison; 
    if (this.source != null) {
      // Both sources are present here, so the strings compare lexicographically; the first field
      // that differs decides the result.
      lastComparison = TBaseHelper.compareTo(this.source, ((MediaInfo)obj).source);
      if (lastComparison != 0) return lastComparison; 
    } 
    lastComparison = TBaseHelper.compareTo(this.metadata != null, ((MediaInfo)obj).metadata != null);
    if (lastComparison != 0) return lastComparison; 
    if (this.metadata != null) {
      lastComparison = TBaseHelper.compareTo(this.metadata, ((MediaInfo)obj).metadata);
      if (lastComparison != 0) return lastComparison; 
    } 
    lastComparison = TBaseHelper.compareTo(this.extra != null, ((MediaInfo)obj).extra != null);
    if (lastComparison != 0) return lastComparison; 
    if (this.extra != null) {
      lastComparison = TBaseHelper.compareTo(this.extra, ((MediaInfo)obj).extra);
      if (lastComparison != 0) return lastComparison; 
    } 
    return 0;
  }
  
  public void read(TProtocol iprot) throws TException {
    iprot.readStructBegin();
    TField field;
    // Fields arrive in any order and end at a STOP marker; every case must still reach
    // readFieldEnd after the switch, which is why the cases break out rather than return.
    while (true) {
      field = iprot.readFieldBegin();
      if (field.type == TType.STOP)
        break; 
      switch (field.id) {
        case 1:
          // A field with a matching id but another type is skipped, not read.
          if (field.type == TType.STRING) {
            this.source = iprot.readString();
            break;
          } 
          TProtocolUtil.skip(iprot, field.type);
          break;
        case 2:
          if (field.type == TType.STRING) {
            this.metadata = iprot.readString();
            break;
          } 
          TProtocolUtil.skip(iprot, field.type);
          break;
        case 3:
          if (field.type == TType.STRING) {
            this.extra = iprot.readString();
            break;
          } 
          TProtocolUtil.skip(iprot, field.type);
          break;
        default:
          // Unknown ids are skipped by their type, so a struct carrying more fields than these
          // three still decodes.
          TProtocolUtil.skip(iprot, field.type);
          break;
      } 
      iprot.readFieldEnd();
    } 
    iprot.readStructEnd();
  }
  
  public void write(TProtocol oprot) throws TException {
    // Fields go out in id order and a null one is left out entirely, so a struct with all three
    // null writes no fields, just the stop marker and the struct end.
    ThriftArgsWriter.writeStructBegin("SimplePlayerMediaInfo", oprot);
    if (this.source != null) {
      oprot.writeFieldBegin(sourceField);
      oprot.writeString(this.source);
      oprot.writeFieldEnd();
    } 
    if (this.metadata != null) {
      oprot.writeFieldBegin(metadataField);
      oprot.writeString(this.metadata);
      oprot.writeFieldEnd();
    } 
    if (this.extra != null) {
      oprot.writeFieldBegin(extraField);
      oprot.writeString(this.extra);
      oprot.writeFieldEnd();
    } 
    // The stop marker must come before writeStructEnd, because read loops until it sees STOP.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }
  
  public String toString() {
    StringBuffer sb = new StringBuffer("SimplePlayerMediaInfo");
    sb.append("(");
    sb.append("source:");
    if (this.source == null) {
      sb.append("null");
    } else {
      sb.append(this.source);
    } 
    sb.append(", ");
    sb.append("metadata:");
    if (this.metadata == null) {
      sb.append("null");
    } else {
      sb.append(this.metadata);
    } 
    sb.append(", ");
    sb.append("extra:");
    if (this.extra == null) {
      sb.append("null");
    } else {
      sb.append(this.extra);
    } 
    sb.append(")");
    return sb.toString();
  }
  
  public boolean equals(Object obj) {
    if (obj == null)
      return false; 
    if (obj instanceof MediaInfo) {
      MediaInfo that = (MediaInfo)obj;
      boolean this_present_source = (this.source != null);
      boolean that_present_source = (that.source != null);
      // A field differs when exactly one side is present, or when both are present with unequal
      // strings; two nulls count as equal.
      if ((this_present_source || that_present_source) && (!this_present_source || !that_present_source || !this.source.equals(that.source)))
        return false; 
      boolean this_present_metadata = (this.metadata != null);
      boolean that_present_metadata = (that.metadata != null);
      if ((this_present_metadata || that_present_metadata) && (!this_present_metadata || !that_present_metadata || !this.metadata.equals(that.metadata)))
        return false; 
      boolean this_present_extra = (this.extra != null);
      boolean that_present_extra = (that.extra != null);
      if ((this_present_extra || that_present_extra) && (!this_present_extra || !that_present_extra || !this.extra.equals(that.extra)))
        return false; 
      return true;
    } 
    return false;
  }
  
  public int hashCode() {
    // Every instance hashes to 0, which keeps equal objects sharing a hash.
    return 0;
  }
}
