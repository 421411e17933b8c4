/*
 * Marker type for the handler that ServiceProcessor is given.
 */
package discovery.rpc;

public interface ServiceIface {

}
