/*
 * Starts a Sky connection by running SkyConnectBpJob for the device on the IO dispatcher, using
 * the adapter's connector.
 */
package app.sky.adapter

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.example.remote.adapters.smart.model.ConnectionDevice

class SkyStartConnectionJob(
    private val adapter: SkyAdapter,
    private val context: Context,
    private val device: ConnectionDevice,
) {

    suspend fun run() {
        // This withContext scope is passed to the job, which checks that it is still active before
        // accepting a connection.
        withContext(Dispatchers.IO) {
            SkyConnectBpJob(adapter.connector, device, context)
                .run(this)
        }
    }
}
