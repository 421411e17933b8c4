package com.osfunapps.remoteforskyindia

import android.net.DhcpInfo
import android.net.wifi.WifiManager
import box.BoxStandIn
import java.io.File
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

// Points the app's searches at the box stand-in: SSDP to its port on 127.0.0.1, a Wi-Fi of
// 127.0.0.1/30 (the LAN sweep touches 127.0.0.1 only) and the neighbour table the box writes.
fun searchOnLoopback(box: BoxStandIn) {
    App.prefs.putString("ssdp_group", "127.0.0.1")
    App.prefs.putInt("ssdp_port", box.ssdpPort)
    App.prefs.putString("arp_table", box.arpTable(File.createTempFile("arp", ".txt").apply { deleteOnExit() }).path)
    val wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)
    val info = ShadowWifiInfo.newInstance()
    shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"))
    shadowOf(wifi).setConnectionInfo(info)
    shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { netmask = -1 shl 2 })
}
