package f.a.a.e.c.d.e.lanscan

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
  val lipl = getWifiManager(context).connectionInfo!!.ipAddress

  var lipInt = lipl
  // Reversed on little-endian hosts so that the first octet sits in the high byte.
  if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
    lipInt = Integer.reverseBytes(lipl)
  }

  val lipByteArray = BigInteger.valueOf(lipInt.toLong()).toByteArray()
  // A String request gets the dotted form. Any other type gets the signed int.
  if (type.isInstance("")) {
    return type.cast(InetAddress.getByAddress(lipByteArray).hostAddress)
  }

  val lip = BigInteger(InetAddress.getByAddress(lipByteArray).address).toInt()
  return type.cast(lip)
}

fun getNetworkPrefixLength(context: Context): Int {
  // A missing DHCP info is reported as prefix 0.
  val wFaceInfo = getWifiManager(context).dhcpInfo ?: return NO_VALID_PREFIX

  var netMask = Integer.bitCount(wFaceInfo.netmask)

  // validate int prefix
  if (netMask >= 4 && netMask <= 32) return netMask

  // Outside 4..32, falls back to the prefix of the interface that holds the local IP.
  try {
    val localIp = InetAddress.getByName(getLocalIp(context, String::class.java))
    val netInterface = NetworkInterface.getByInetAddress(localIp) ?: return NO_VALID_PREFIX

    for (ianda in netInterface.interfaceAddresses) {
      if (localIp == ianda.address) {
        netMask = ianda.networkPrefixLength.toInt()
        break
      }
    }
  } catch (e: SocketException) {
  } catch (e: UnknownHostException) {
  }

  // If the lookup fails, there is no valid prefix.
  return if (netMask >= 4 && netMask <= 32) netMask else NO_VALID_PREFIX
}

fun getWifiManager(context: Context): WifiManager {
  return context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
}

private const val NO_VALID_PREFIX = 0
