/*
 * Reports devices found by Connect SDK's shared DiscoveryManager to the DeviceDiscoverer callback.
 * startSearch registers this object as a listener and then starts discovery. Only onDeviceAdded
 * forwards anything: it wraps each device in a DiscoveredDevice. Removals, updates and failures
 * are ignored.
 */
package search.types.connectsdk

import android.content.Context
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.discovery.DiscoveryManager
import com.connectsdk.discovery.DiscoveryManagerListener
import com.connectsdk.service.command.ServiceCommandError
import com.example.remote.adapters.smart.search.DeviceDiscoverer

class ConnectSdkSearchAdapter : DeviceDiscoverer(), DiscoveryManagerListener {

    override fun getTimeout() = timeout

    override suspend fun startSearch(context: Context) {
        DiscoveryManager.getInstance().addListener(this)
        DiscoveryManager.getInstance().start()
    }

    override fun stopSearch() {
        DiscoveryManager.getInstance().stop()

        // Resetting every provider and clearing allDevices leaves the shared manager with no known
        // devices for the next search.
        DiscoveryManager.getInstance().discoveryProviders.forEach { it.reset() }
        DiscoveryManager.getInstance().allDevices.clear()
    }

    override fun onDeviceAdded(manager: DiscoveryManager, device: ConnectableDevice) {
        callback?.invoke(DiscoveredDevice(device))
    }

    override fun onDeviceRemoved(manager: DiscoveryManager?, device: ConnectableDevice?) {}
    override fun onDeviceUpdated(manager: DiscoveryManager?, device: ConnectableDevice?) {}
    override fun onDiscoveryFailed(manager: DiscoveryManager?, error: ServiceCommandError?) {}

    private var timeout = 5000L
}
