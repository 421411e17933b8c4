/*
 * Finds devices on the local network by running discoverDevices on the IO dispatcher and wrapping
 * each address it reports in a ConnectionDevice. startSearch suspends until the scan returns, then
 * calls onSearchFinished and completes searchDone. stopSearch cancels the range jobs that the scan
 * stored in scanState.
 */
package search.types.lanscan

import android.content.Context
import com.example.remote.adapters.smart.model.ConnectionDevice
import com.example.remote.adapters.smart.search.DeviceDiscoverer
import search.types.lanscan.inner.ScanResults
import search.types.lanscan.inner.discoverDevices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LanScannerSearchAdapter : DeviceDiscoverer() {

    override fun getTimeout() = timeout

    override suspend fun startSearch(context: Context) {
        val ipListCallback: (ArrayList<String>) -> Unit = { ipList ->
            devicesCallback?.invoke(
                ipList.map {
                    ConnectionDevice(
                        "device ${it.takeLast(3).replace(".", "")}",
                        it
                    )
                }
            )
        }

        withContext(Dispatchers.IO) {
            discoverDevices(scanState, context, ipListCallback)
        }

        onSearchFinished()

        searchDone?.complete(true)
    }

    override fun stopSearch() {
        scanState.jobs?.forEach { it.cancel() }
    }

    private val scanState = ScanResults()
    private var timeout = 15000L
}
