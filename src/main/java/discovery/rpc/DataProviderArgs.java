/*
 * Holds one string argument, wire field id 1 of type STRING; this class only describes and stores
 * it, with no read or write logic.
 */
package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TType;

public final class DataProviderArgs implements Serializable {
    public static final TField dataProviderField = new TField("dataProvider", TType.STRING, (short) 1);
    public String dataProvider;

    public DataProviderArgs() {
    }

    public DataProviderArgs(String dataProvider) {
        this.dataProvider = dataProvider;
    }
}
