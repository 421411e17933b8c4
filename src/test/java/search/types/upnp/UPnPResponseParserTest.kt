/*
 * Checks how UPnPResponseParser.parseDevice builds a UPnPDevice from an SSDP reply when the
 * description at LOCATION can't be fetched: the SERVER header supplies the name, a reply with
 * neither gives a name starting "Unknown ", and a reply without LOCATION gives no device.
 */
package search.types.upnp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UPnPResponseParserTest {

    /**
     * Builds a reply that leaves out the LOCATION or SERVER header when its value is null.
     */
    private fun reply(location: String?, server: String? = "Linux/5.4 UPnP/1.0 BoxOS/2.1") =
        "HTTP/1.1 200 OK\r\n" + (location?.let { "LOCATION: $it\r\n" } ?: "") +
            (server?.let { "SERVER: $it\r\n" } ?: "") + "ST: upnp:rootdevice\r\n\r\n"

    private fun parse(response: String) = UPnPResponseParser.parseDevice(UPnPResponseParser(), response)

    @Test
    fun withoutADescriptionTheServerHeaderNamesTheDevice() {
        // Nothing listens on port 1, so the description can't be fetched.
        assertEquals(UPnPDevice("127.0.0.1", "BoxOS"), parse(reply("http://127.0.0.1:1/description.xml")))
    }

    @Test
    fun withNeitherTheDeviceIsUnknownAndWithoutALocationThereIsNone() {
        val device = parse(reply("http://127.0.0.1:1/description.xml", server = null))!!
        assertTrue(device.friendlyName, device.friendlyName.startsWith("Unknown "))
        assertNull(parse(reply(null)))
    }
}
