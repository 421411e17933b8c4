/*
 * Carries a player's status (state, condition, mute and volume) and moves it through a Thrift
 * protocol with read and write using ids 1 to 4, so a written status reads back into the same
 * fields. The two enums travel as i32 codes and are absent when null. Mute and volume are
 * primitives, so isSet[0] and isSet[1] record whether each is present. write, toString, equals and
 * compareTo all follow that presence, so an unset mute or volume is ignored rather than treated as
 * false or 0.0.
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

public class PlayerStatus implements Comparable, Serializable {
  public PlayerState state;
  public PlayerCondition condition;
  public boolean mute;
  public double volume;
  /**
   * Index 0 flags mute and index 1 flags volume; both start false.
   */
  public boolean[] isSet = new boolean[2];
  
  public static final TField stateField = new TField("state", TType.I32, (short)1);
  public static final TField conditionField = new TField("condition", TType.I32, (short)2);
  public static final TField muteField = new TField("mute", TType.BOOL, (short)3);
  public static final TField volumeField = new TField("volume", TType.DOUBLE, (short)4);
  
  public int compareTo(Object obj) {
    // An object of another class orders by class name before any field is compared.
    if (!(PlayerStatus.class.equals(obj.getClass()))) return PlayerStatus.class.getName().compareTo(obj.getClass().getName()); 
    // Each field compares presence first, so a missing one sorts first, and then its value; the
    // first difference decides.
    int lastComparison = TBaseHelper.compareTo(this.state != null, ((PlayerStatus)obj).state != null);
    if (lastComparison != 0) return lastComparison; 
    if (this.state != null) {
      // Enums order by their integer code, so started (3) sorts after prepared (2) whatever their
      // identities.
      lastComparison = TBaseHelper.compareTo(this.state.value, ((PlayerStatus)obj).state.value);
      if (lastComparison != 0) return lastComparison; 
    } 
    lastComparison = TBaseHelper.compareTo(this.condition != null, ((PlayerStatus)obj).condition != null);
    if (lastComparison != 0) return lastComparison; 
    if (this.condition != null) {
      lastComparison = TBaseHelper.compareTo(this.condition.value, ((PlayerStatus)obj).condition.value);
      if (lastComparison != 0) return lastComparison; 
    } 
    // For mute and volume, presence is the set flag rather than a null check, and the value is
    // compared only when both sides have it.
    lastComparison = TBaseHelper.compareTo(this.isSet[0], ((PlayerStatus)obj).isSet[0]);
    if (lastComparison != 0) return lastComparison; 
    if (this.isSet[0]) {
      lastComparison = TBaseHelper.compareTo(this.mute, ((PlayerStatus)obj).mute);
      if (lastComparison != 0) return lastComparison; 
    } 
    lastComparison = TBaseHelper.compareTo(this.isSet[1], ((PlayerStatus)obj).isSet[1]);
    if (lastComparison != 0) return lastComparison; 
    if (this.isSet[1]) {
      // For example, a status with volume 0.5 set sorts after one with volume unset, since false
      // compares below true at the flag step before volume is reached.
      lastComparison = TBaseHelper.compareTo(this.volume, ((PlayerStatus)obj).volume);
      if (lastComparison != 0) return lastComparison; 
    } 
    return 0;
  }
  
  public void read(TProtocol iprot) throws TException {
    iprot.readStructBegin();
    TField field;
    while (true) {
      field = iprot.readFieldBegin();
      if (field.type == TType.STOP)
        break; 
      switch (field.id) {
        case 1:
          // The enum arrives as its integer value.
          if (field.type == TType.I32) {
            // Codes 0 to 7 map to the shared PlayerState constants in declaration order, so
            // equals, which compares enum instances by identity, matches statuses read from the
            // wire.
            switch (iprot.readI32()) {
              case 0:
                this.state = PlayerState.idle;
                break;
              case 1:
                this.state = PlayerState.preparing;
                break;
              case 2:
                this.state = PlayerState.prepared;
                break;
              case 3:
                this.state = PlayerState.started;
                break;
              case 4:
                this.state = PlayerState.paused;
                break;
              case 5:
                this.state = PlayerState.stopped;
                break;
              case 6:
                this.state = PlayerState.completed;
                break;
              case 7:
                this.state = PlayerState.error;
                break;
              default:
                // An unrecognised code stores null, which write and equals then treat the same as
                // a missing state.
                this.state = null;
                break;
            } 
            break;
          } 
          TProtocolUtil.skip(iprot, field.type);
          break;
        case 2:
          if (field.type == TType.I32) {
            // The cases are listed in descending order but map the same codes as the constants: 0
            // is unknown and 5 is ended.
            switch (iprot.readI32()) {
              case 5:
                this.condition = PlayerCondition.ended;
                break;
              case 4:
                this.condition = PlayerCondition.buffering;
                break;
              case 3:
                this.condition = PlayerCondition.playing;
                break;
              case 2:
                this.condition = PlayerCondition.paused;
                break;
              case 1:
                this.condition = PlayerCondition.stopped;
                break;
              case 0:
                this.condition = PlayerCondition.unknown;
                break;
              default:
                // As with state, an unknown code leaves condition null and therefore absent.
                this.condition = null;
                break;
            } 
            break;
          } 
          TProtocolUtil.skip(iprot, field.type);
          break;
        case 3:
          // isSet[0] is set only when the type matches, so false is distinguishable
          // from absent.
          if (field.type == TType.BOOL) {
            this.mute = iprot.readBool();
            this.isSet[0] = true;
            break;
          } 
          TProtocolUtil.skip(iprot, field.type);
          break;
        case 4:
          // isSet[1] records that volume was received, so 0.0 is distinguishable from
          // absent.
          if (field.type == TType.DOUBLE) {
            this.volume = iprot.readDouble();
            this.isSet[1] = true;
            break;
          } 
          TProtocolUtil.skip(iprot, field.type);
          break;
        default:
          TProtocolUtil.skip(iprot, field.type);
          break;
      } 
      iprot.readFieldEnd();
    } 
    iprot.readStructEnd();
  }
  
  public void write(TProtocol oprot) throws TException {
    // Fields go out in id order; null enums and unset primitives are left out, so a default
    // instance writes only the stop marker.
    ThriftArgsWriter.writeStructBegin("SimplePlayerStatus", oprot);
    if (this.state != null) {
      oprot.writeFieldBegin(stateField);
      // The enum is sent as getValue, the code that read maps back: stopped goes out as 5 and
      // reads back as PlayerState.stopped.
      oprot.writeI32(this.state.getValue());
      oprot.writeFieldEnd();
    } 
    if (this.condition != null) {
      oprot.writeFieldBegin(conditionField);
      oprot.writeI32(this.condition.getValue());
      oprot.writeFieldEnd();
    } 
    if (this.isSet[0]) {
      oprot.writeFieldBegin(muteField);
      oprot.writeBool(this.mute);
      oprot.writeFieldEnd();
    } 
    if (this.isSet[1]) {
      oprot.writeFieldBegin(volumeField);
      oprot.writeDouble(this.volume);
      oprot.writeFieldEnd();
    } 
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }
  
  public String toString() {
    StringBuffer sb = new StringBuffer("SimplePlayerStatus");
    sb.append("(");
    sb.append("state:");
    if (this.state == null) {
      sb.append("null");
    } else {
      sb.append(this.state);
    } 
    sb.append(", ");
    sb.append("condition:");
    if (this.condition == null) {
      sb.append("null");
    } else {
      sb.append(this.condition);
    } 
    // Unlike state and condition, an unset mute or volume is left out of the text entirely rather
    // than printed as null.
    if (this.isSet[0]) {
      sb.append(", ");
      sb.append("mute:");
      sb.append(this.mute);
    } 
    if (this.isSet[1]) {
      sb.append(", ");
      sb.append("volume:");
      sb.append(this.volume);
    } 
    sb.append(")");
    return sb.toString();
  }
  
  public boolean equals(Object obj) {
    if (obj == null)
      return false; 
    if (obj instanceof PlayerStatus) {
      PlayerStatus that = (PlayerStatus)obj;
      boolean this_present_state = (this.state != null);
      boolean that_present_state = (that.state != null);
      // An enum field differs when exactly one side is present or the instances differ; the enum
      // classes define no equals, so this is identity.
      if ((this_present_state || that_present_state) && (!this_present_state || !that_present_state || !this.state.equals(that.state)))
        return false; 
      boolean this_present_condition = (this.condition != null);
      boolean that_present_condition = (that.condition != null);
      if ((this_present_condition || that_present_condition) && (!this_present_condition || !that_present_condition || !this.condition.equals(that.condition)))
        return false; 
      boolean this_present_mute = this.isSet[0];
      boolean that_present_mute = that.isSet[0];
      // A value counts only when flagged: two statuses with mute unset are equal even if their
      // mute fields hold different values.
      if ((this_present_mute || that_present_mute) && (!this_present_mute || !that_present_mute || this.mute != that.mute))
        return false; 
      boolean this_present_volume = this.isSet[1];
      boolean that_present_volume = that.isSet[1];
      if ((this_present_volume || that_present_volume) && (!this_present_volume || !that_present_volume || this.volume != that.volume))
        return false; 
      return true;
    } 
    return false;
  }
  
  public int hashCode() {
    // Every instance hashes to 0, so equal statuses always share a hash.
    return 0;
  }
}
