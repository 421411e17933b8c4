/*
 * Turns one SSDP reply into a UPnPDevice and holds the socket and multicast lock that the
 * discoverer and the search coroutine share. parseDevice takes the IP from the description URL in
 * the reply. It looks for a name first in the fetched description XML, then in the Server header,
 * and otherwise makes one up. Without a URL or an IP it returns null.
 */
package search.types.upnp

import android.net.wifi.WifiManager
import com.utils.xml.getElementsByTag
import com.utils.xml.text
import java.io.IOException
import java.net.DatagramSocket
import java.net.URL
import java.util.Random
import javax.xml.parsers.DocumentBuilderFactory

class UPnPResponseParser {
    var socket: DatagramSocket? = null
    var multicastLock: WifiManager.MulticastLock? = null

    companion object {
        fun parseDevice (parser: UPnPResponseParser, response: String): UPnPDevice? {
            // The match runs from the first "http" to the last "xml" on the same line, because .
            // does not cross line breaks.
            val descUrl = Regex("http.*w*xml", RegexOption.IGNORE_CASE).find(response)
            var device: UPnPDevice? = null

            descUrl?.let { descUrl ->
                val ipRegex = Regex("([0-9]+.*):")
                ipRegex.find(descUrl.value)?.let {
                    val ip = it.groups[1]?.value

                    ip?.let {
                        var deviceName: String? = null

                        try {
                            val url = URL(descUrl.value)
                            val doc = try {
                                val docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                                docBuilder.parse(url.openStream()).apply { documentElement.normalize() }
                            } catch (e: IOException) {
                                null
                            }

                            // A missing description falls through to the Server header below
                            val device = doc!!.getElementsByTag("device")[0]
                            val friendlyName = device.getElementsByTag("friendlyName")[0]
                            deviceName = friendlyName.text
                        } catch (error: Exception) {
                            // Group 2 is the text after the UPnP version token, up to the next
                            // slash: "Server: Linux UPnP/1.0 Box/2.0" gives "Box".
                            val regexString = "(Server:\\s.*upnp/.+?\\s)(.+?.*?(?=/))"
                            val nameResponse = Regex(regexString, RegexOption.IGNORE_CASE).find(response)
                            nameResponse?.let {
                                val name = it.groups[2]?.value
                                name?.let {
                                    deviceName = it
                                }
                            }
                        }

                        // When no name was found, "Unknown " is followed by a random number from 0
                        // to 999998.
                        deviceName = deviceName ?: "Unknown ${Random().nextInt(999999)}"
                        device = UPnPDevice(it, deviceName!!)
                    }
                }
            }
            return device
        }
    }
}
