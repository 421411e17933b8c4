/*
 * Pairs a responder's IP text with the name shown for it.
 */
package search.types.upnp

data class UPnPDevice(val ip: String, val friendlyName: String)
