package app.util.thrift.helpers;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;

/**
 * Struct framing shared by the hand-written Thrift clients and result holders.
 */
public final class ThriftArgsWriter {

    private ThriftArgsWriter() {
    }

    /**
     * Opens a struct of the given name; the caller writes the fields, the stop field and the end.
     */
    public static void writeStructBegin(String name, TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct(name));
    }

    /**
     * Writes a whole struct with no fields, as sent for calls that take no arguments.
     */
    public static void writeEmptyStruct(String name, TProtocol oprot) throws TException {
        writeStructBegin(name, oprot);
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
