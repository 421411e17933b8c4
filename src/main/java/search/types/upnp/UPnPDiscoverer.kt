package search.types.upnp

import android.content.Context
import com.remote.app.adapters.smart.model.ConnectionDevice
import com.remote.app.adapters.smart.search.DeviceDiscoverer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UPnPDiscoverer : DeviceDiscoverer() {
    private val discovery = UPnPResponseParser()
    override var timeoutMillis: Long = 5500

    override suspend fun discover(context: Context) {
        val parser = discovery
        val onDeviceFound: (device: UPnPDevice) -> Unit = { device ->
            callback?.let { it(ConnectionDevice(device.friendlyName, device.ip)) }
        }
        withContext(Dispatchers.IO) {
            UPnPDiscoveryCoroutine(parser, context, onDeviceFound).run(this)
        }
    }

    override fun stop() {
        discovery.multicastLock?.release()
        discovery.socket?.close()
    }
}
