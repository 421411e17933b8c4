/*
 * Adapts a Connect SDK device to ConnectionDevice, using its friendly name and IP address.
 */
package search.types.connectsdk

import com.connectsdk.device.ConnectableDevice
import com.example.remote.adapters.smart.model.ConnectionDevice

class DiscoveredDevice(device: ConnectableDevice)
    : ConnectionDevice(device.friendlyName, device.ipAddress)
