package com.example.remote.adapters.smart.search

import android.content.Context
import com.example.remote.adapters.smart.model.ConnectionDevice
import kotlinx.coroutines.CompletableDeferred

/**
 * A way of finding boxes on the network. A search runs from startSearch until stopSearch, which
 * the caller calls once getTimeout() ms have passed; a discoverer reports devices one at a time
 * through callback or several at once through devicesCallback.
 */
abstract class DeviceDiscoverer {
    var callback: ((ConnectionDevice) -> Unit)? = null
    var devicesCallback: ((List<ConnectionDevice>) -> Unit)? = null

    /**
     * Completed by a discoverer whose search ends by itself, for a caller that waits for it.
     */
    var searchDone: CompletableDeferred<Boolean>? = null

    abstract fun getTimeout(): Long
    abstract suspend fun startSearch(context: Context)
    abstract fun stopSearch()

    open fun onSearchFinished() {}
}
