/*
 * Holds the single uuid argument of a call and parses it from a Thrift protocol. Field 1 must be a
 * string, and every other field is skipped until the STOP marker.
 */
package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;

public final class GetConnectionInfo2Args implements Serializable {
   public static final TField uuidField;
   public String uuid;

   /**
    * Loops over field headers until type 0 (STOP), then closes the struct. If the uuid is absent
    * or has the wrong type, the uuid member keeps its prior value, which is null on a fresh
    * instance.
    */
   public void read(TProtocol iprot)
       throws TException
   {
       TField field;
       iprot.readStructBegin();
       while(true)
       {
           field = iprot.readFieldBegin();
           if(field.type == 0)
               break;
           switch(field.id)
           {
           case 1:
               if(field.type == 11)
                   uuid = iprot.readString();
               else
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

   public GetConnectionInfo2Args() {
   }

   public GetConnectionInfo2Args(String uuid) {
       this.uuid = uuid;
   }

   
   static {
       // Id 1 with type 11 (string). The id and type are what read checks; the name is not.
       uuidField = new TField("uuid", (byte)11, (short)1);
   }
}
