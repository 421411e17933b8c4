/*
 * Connects to a Sky device by first retrying the port saved in preferences, then trying each port
 * in SkyConnector.ports in turn on the IO dispatcher. A successful connection saves that port,
 * clears the adapter's queued handler callbacks and marks it Connected. If no port connects, the
 * adapter is set to Failed after a one-second pause.
 */
package app.sky.adapter

import android.content.Context
import com.osfunapps.remoteforskyindia.App
import com.osfunapps.remoteforskyindia.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import smart.connect.ConnectStatus
import smart.connect.SmartAdapter
import com.example.remote.adapters.smart.model.ConnectionDevice

class SkyConnectBpJob(
    private val connector: SkyConnector,
    private val device: ConnectionDevice,
    private val context: Context,
) {

    suspend fun run(scope: CoroutineScope) {
        val smartAdapter = connector.adapter
        val ports = SkyConnector.ports

        // Try the port that worked last time before scanning all known ports.
        val lastUsedPort = App.prefs.getInt("sky_last_used_port", -1)
        if (lastUsedPort != -1) {
            val connected = withContext(Dispatchers.IO) { connector.connect(device.ip, lastUsedPort) }

            if (connected) {
                if (scope.isActive) {
                    finish(smartAdapter)
                    return
                }
            } else {
                println("Removing")
                // The failed saved port is removed from the shared SkyConnector.ports list, so the
                // scan below does not try it again.
                ports.remove(lastUsedPort)
            }
        }

        for (port in ports) {
            println("Bolbol trying to connect with port: $port")
            val connected = withContext(Dispatchers.IO) { connector.connect(device.ip, port) }
            println("Bolbol connected? $connected")

            // A connection counts only while the caller's scope is still active; otherwise the
            // loop goes on to the remaining ports.
            if (connected && scope.isActive) {
                App.prefs.putInt("sky_last_used_port", port)
                finish(smartAdapter)
                return
            }
        }

        delay(1_000)
        smartAdapter.setStatus(
            ConnectStatus.Failed(
                Exception(
                    context.getString(
                        R.string.conn_exc_cant_connect
                    )
                )
            )
        )
    }

    /**
     * Queued handler callbacks are cleared before the status is set to Connected, and failReason
     * is reset so no earlier failure remains.
     */
    private fun finish(smartAdapter: SmartAdapter) {
        with(smartAdapter) {
            handler.removeCallbacksAndMessages(null)
            setStatus(ConnectStatus.Connected)
            failReason = null
        }
    }
}
