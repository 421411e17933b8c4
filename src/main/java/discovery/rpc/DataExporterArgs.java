/*
 * Decodes the two arguments of a data-exporter registration from a Thrift stream: a Description
 * struct under id 1 and a list of service strings under id 2. read takes fields in whatever order
 * they arrive until STOP. It fills each Java field only when the wire type matches and skips
 * mismatches and unknown ids, so either field can remain null after a successful read.
 */
package discovery.rpc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

public final class DataExporterArgs implements Serializable {
    public static final TField dataExporterField = new TField("dataExporter", TType.STRUCT, (short) 1);
    public static final TField supportedServicesField = new TField("supportedServices", TType.LIST, (short) 2);
    public Description dataExporter;
    public List<String> supportedServices;

    public DataExporterArgs() {
    }

    public DataExporterArgs(Description dataExporter, List<String> supportedServices) {
        this.dataExporter = dataExporter;
        this.supportedServices = supportedServices;
    }

    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type != TType.STOP) {
                switch (field.id) {
                    case 1:
                        if (field.type == TType.STRUCT) {
                            // A new Description is built for each occurrence of id 1, so a
                            // repeated field overwrites the earlier value.
                            this.dataExporter = new Description();
                            this.dataExporter.read(iprot);
                            break;
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                    case 2:
                        if (field.type == TType.LIST) {
                            // A header of size 3 reads exactly three strings; size 0 leaves
                            // supportedServices as an empty list rather than null.
                            TList list = iprot.readListBegin();
                            this.supportedServices = new ArrayList();
                            for (int i = 0; i < list.size; i++) {
                                this.supportedServices.add(iprot.readString());
                            }
                            iprot.readListEnd();
                            break;
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                // readFieldEnd runs after every non-STOP field, including skipped ones, which
                // keeps begin and end calls paired.
                iprot.readFieldEnd();
            } else {
                iprot.readStructEnd();
                return;
            }
        }
    }
}
