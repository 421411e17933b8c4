/*
 * Runs each discoverer against a BoxStandIn on loopback and compares the name and address pairs it
 * reports. find gathers both the single-device callback and the list callback into one
 * synchronized list, because the search runs on an IO coroutine. It waits until something is found
 * or searchDone completes, then stops the search. The lan-scan test writes an ARP table to the
 * path stored under arp_table in the app prefs.
 */
package com.osfunapps.remoteforskyindia

import box.BoxStandIn
import com.example.remote.adapters.smart.model.ConnectionDevice
import com.example.remote.adapters.smart.search.DeviceDiscoverer
import search.types.connectsdk.ConnectSdkSearchAdapter
import search.types.lanscan.LanScannerSearchAdapter
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import search.types.upnp.UPnPDiscoverer

@RunWith(RobolectricTestRunner::class)
class DiscoverersTest {

    // Runs the search until the discoverer reports something (or ends by itself), then stops it.
    private fun find(discoverer: DeviceDiscoverer): List<Pair<String, String>> {
        val found = Collections.synchronizedList(ArrayList<ConnectionDevice>())
        val done = CompletableDeferred<Boolean>()
        discoverer.callback = { found.add(it) }
        discoverer.devicesCallback = { found.addAll(it) }
        discoverer.searchDone = done
        CoroutineScope(Dispatchers.IO).launch { discoverer.startSearch(RuntimeEnvironment.getApplication()) }
        idleUntil { found.isNotEmpty() || done.isCompleted }
        discoverer.stopSearch()
        // Only the name and ip of each device are compared, in the order the callbacks added them.
        return found.map { it.name to it.ip }
    }

    @Test
    fun upnpFindsTheBoxByItsDescription() {
        BoxStandIn(0, "Living room box").use { box ->
            searchOnLoopback(box)
            assertEquals(listOf("Living room box" to "127.0.0.1"), find(UPnPDiscoverer()))
        }
    }

    @Test
    fun connectSdkFindsTheBox() {
        BoxStandIn(0, "Living room box").use { box ->
            searchOnLoopback(box)
            assertEquals(listOf("Living room box" to "127.0.0.1"), find(ConnectSdkSearchAdapter()))
        }
    }

    @Test
    fun lanScanSkipsUnresolvedEntriesAndListsEachAddressOnce() {
        BoxStandIn(0).use { box ->
            searchOnLoopback(box)
            File(App.prefs.getString("arp_table", null)).writeText(
                "IP address       HW type     Flags       HW address            Mask     Device\n" +
                    "127.0.0.1        0x1         0x2         02:00:00:00:00:01     *        lo\n" +
                    "127.0.0.2        0x1         0x0         00:00:00:00:00:00     *        lo\n" +
                    "127.0.0.1        0x1         0x2         02:00:00:00:00:01     *        lo\n" +
                    "127.0.0.13       0x1         0x2         02:00:00:00:00:13     *        lo\n"
            )
            assertEquals(listOf("device 01" to "127.0.0.1", "device 13" to "127.0.0.13"), find(LanScannerSearchAdapter()))
        }
    }
}
