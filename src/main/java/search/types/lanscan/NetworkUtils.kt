/*
 * Reads the Wi-Fi address and subnet prefix length that bound the LAN scan. getNetworkPrefixLength
 * trusts the DHCP netmask first. Otherwise it asks the network interface that owns the address
 * from getLocalIp. A result of 0 means there is no valid prefix.
 */
package search.types.lanscan

import android.content.Context
import android.net.wifi.WifiManager
import java.math.BigInteger
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.net.UnknownHostException
import java.nio.ByteOrder

@Throws(UnknownHostException::class)
fun <T> getLocalIp(context: Context, type: Class<T>): T? {
  val wifiIpAddress = getWifiManager(context).connectionInfo!!.ipAddress

  var localIpInt = wifiIpAddress
  if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
    localIpInt = Integer.reverseBytes(wifiIpAddress)
  }

  val localIpBytes = BigInteger.valueOf(localIpInt.toLong()).toByteArray()
  // A String type gets the dotted form, and any other type gets the address as an int, boxed and
  // cast to T.
  if (type.isInstance("")) {
    return type.cast(InetAddress.getByAddress(localIpBytes).hostAddress)
  }

  val localIp = BigInteger(InetAddress.getByAddress(localIpBytes).address).toInt()
  return type.cast(localIp)
}

fun getNetworkPrefixLength(context: Context): Int {
  val dhcpInfo = getWifiManager(context).dhcpInfo ?: return NO_VALID_PREFIX

  // Counting the set bits works whatever the byte order of the netmask.
  var prefixLength = Integer.bitCount(dhcpInfo.netmask)

  // validate int prefix
  if (prefixLength >= 4 && prefixLength <= 32) return prefixLength

  try {
    val localIp = InetAddress.getByName(getLocalIp(context, String::class.java))
    val netInterface = NetworkInterface.getByInetAddress(localIp) ?: return NO_VALID_PREFIX

    for (interfaceAddress in netInterface.interfaceAddresses) {
      if (localIp == interfaceAddress.address) {
        prefixLength = interfaceAddress.networkPrefixLength.toInt()
        break
      }
    }
  } catch (e: SocketException) {
  } catch (e: UnknownHostException) {
  }

  // If the lookup fails, there is no valid prefix.
  return if (prefixLength >= 4 && prefixLength <= 32) prefixLength else NO_VALID_PREFIX
}

fun getWifiManager(context: Context): WifiManager {
  return context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
}

private const val NO_VALID_PREFIX = 0
