/*
 * Scans the local IPv4 subnet and reports the addresses listed in the ARP table. The host
 * addresses are split into consecutive ranges, and each range runs through PortScanCoroutine in
 * its own async coroutine. The deferreds are kept in scanResults.jobs so the caller can cancel
 * them. After all of them finish, the table is parsed and the callback gets each address once.
 */
package search.types.lanscan.inner

import android.content.Context
import com.osfunapps.remoteforskyindia.App
import search.types.lanscan.getLocalIp
import search.types.lanscan.getNetworkPrefixLength
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import kotlin.math.ceil
import kotlin.math.pow

internal suspend fun CoroutineScope.discoverDevices(scanResults: ScanResults, context: Context, callback: (devices: ArrayList<String>) -> Unit) {
    try {
        // The int has the first octet in the high byte, so masking it gives the network address. A
        // null result throws into the catch below.
        val currentIp = getLocalIp(context, Integer::class.java)!!.toInt()
        val networkPrefixLength = getNetworkPrefixLength(context)
        // Without a valid prefix there is no subnet to scan, and the callback is not called.
        if (networkPrefixLength == 0) return

        // The table path can be overridden in preferences, and a missing or unreadable file ends
        // the scan with no callback.
        val arpTable = App.prefs.getString("arp_table", "/proc/net/arp")
        val file = File(arpTable)
        if (!file.exists() || !file.canRead()) return

        // Calculations
        val maxHost = 2.0.pow(32.0 - networkPrefixLength).toInt() - 2
        // For a prefix of 24 there are 254 hosts, the mask is 0xFFFFFF00 and there are 8 jobs of
        // 32. Job 0 scans .1 to .31, job 1 scans .32 to .63 and job 7 scans .224 to .254.
        val mask =((-1 shr (32 - networkPrefixLength)) shl (32 - networkPrefixLength))
        val networkFirstBound = (currentIp and mask) + 1
        // There is one job per host bit. A prefix of 32 gives no jobs, yet the table is still
        // read.
        var jobCount = (32.0 - networkPrefixLength).toInt()
        val lastHostToScanPerJob = ceil(maxHost / jobCount.toDouble()).toInt()
        val networkLastBound = networkFirstBound + lastHostToScanPerJob - 2

        // One coroutine per job: the first scans networkFirstBound..networkLastBound,
        // the others scan the following ranges
        scanResults.jobs = (0 until jobCount)
          .map { job ->
            async(Dispatchers.IO) {
              val jobFirstBound = when (job) {
                0 -> networkFirstBound
                else -> (networkLastBound + 1) + (job - 1) * lastHostToScanPerJob
              }

              // Later ranges are clipped at networkFirstBound + maxHost - 1, the highest host, so
              // the broadcast address is left out.
              val jobLastBound = when (job) {
                0 -> networkLastBound
                else -> minOf(jobFirstBound + lastHostToScanPerJob - 1, networkFirstBound + maxHost - 1)

              }

              println("coroutine $job run from $jobFirstBound to $jobLastBound")

              withContext(Dispatchers.IO) {
                PortScanCoroutine(this, jobFirstBound, jobLastBound).run()
              }
            }
          }

        if (!isActive) return

        scanResults.jobs?.awaitAll()

        withContext(Dispatchers.IO) {
            if (!isActive) {
              return@withContext
            }

            val discoveredDevices = ArrayList<String>()
            BufferedReader(
                InputStreamReader(
                    FileInputStream(arpTable),
                    "UTF-8"
                )
            )
            .use {
                // The first line is the column header, which the second read drops.
                var line = it.readLine()
                line = it.readLine()

                while (line != null) {
                  val fields = line.split("\\s+".toRegex())
                  val ip = fields[0]
                  // Entries with flags 0x0 or an all-zero hardware address are skipped.
                  if ((fields[2] != "0x0") && ("00:00:00:00:00:00" != fields[3]) && !discoveredDevices.contains(ip)) {
                    if (!isActive) {
                      return@withContext
                    }

                    discoveredDevices.add(ip)
                  }

                  line = it.readLine()
                }
            }

            // This runs on the IO dispatcher and may pass an empty list.
            callback(discoveredDevices)
        }
    } catch (e: Exception) {
        // Any failure is only printed, and the callback is not called.
        println(e.localizedMessage)
    }
}
