/*
 * Process-wide singleton created when the class loads, with two concurrent maps: one from each
 * exporter to its provider sids, and one from each provider sid back to its exporter.
 */
package router;

import discovery.rpc.Description;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data exporters and the data providers (sids) each one exports.
 */
public class RegistrarStore {
    private static final RegistrarStore INSTANCE = new RegistrarStore();

    public final Map<Description, List<String>> providersByExporter = new ConcurrentHashMap<Description, List<String>>();
    public final Map<String, Description> exporterByProvider = new ConcurrentHashMap<String, Description>();

    public static RegistrarStore getInstance() {
        return INSTANCE;
    }
}
