/*
 * Base for connectable adapters. It holds the LiveData status, the Handler used for the timeout,
 * and the last failure reason. startConnectSequence publishes Waiting, stores the sequence
 * callback, schedules a TimeoutRunnable for getTimeout() ms and then starts the device connection.
 * onTimeout, or any call to stopWithReason, records the reason, clears the handler's pending work
 * and has the subclass post Aborted. Both starting and stopping cast this to SkyAdapter, so they
 * require the instance to be one.
 */
package smart.connect

import android.content.Context
import android.os.Handler
import androidx.lifecycle.MutableLiveData
import com.remote.sky.adapters.BaseAdapter
import app.sky.adapter.SkyAdapter
import com.example.remote.adapters.smart.model.ConnectionDevice
import com.remote.sky.adapters.smart.timeout.ConnectionListener
import com.remote.sky.adapters.smart.timeout.TimeoutRunnable
import com.remote.sky.models.AdapterRemote
import com.remote.sky.models.ConnectionOption
import com.remote.sky.models.Device
import app.learnmore.LearnMoreSmartBundle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class SmartAdapter : BaseAdapter(), ConnectContract, ConnectionListener {

    val status = MutableLiveData<ConnectStatus>(ConnectStatus.Idle)
    var sequenceAction: ((AdapterRemote, onResult: (connector: Device, connectionOption: ConnectionOption, adapterName: String) -> Unit) -> Unit)? =
        null

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the adapter, so
     * construction needs a thread with a Looper, and scheduled timeouts run on that thread.
     */
    var handler: Handler = Handler()
    var failReason: ConnectFailReason? = null

    abstract fun connect()
    /**
     * Setting value directly must happen on the main thread. postValue may be called from any
     * thread but delivers later, and if several posts arrive before delivery, only the last one is
     * seen.
     */
    fun setStatus(status: ConnectStatus, immediate: Boolean = false) {
        if (immediate) {
            this.status.value = status
        } else {
            this.status.postValue(status)
        }
    }


    /**
     * Reached when the scheduled TimeoutRunnable fires; this ends the attempt as TIMEOUT.
     */
    override fun onTimeout() {
        stopWithReason(ConnectFailReason.TIMEOUT)
    }

    suspend fun startConnectSequence(
        context: Context,
        device: ConnectionDevice,
        sequence: (AdapterRemote, onResult: (connector: Device, connectionOption: ConnectionOption, adapterName: String) -> Unit) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            setStatus(ConnectStatus.Waiting)
            sequenceAction = sequence
            // Although this block runs on IO, the runnable fires on the handler's Looper. For
            // example, with three ports in SkyAdapter it fires after 29000 ms unless
            // stopWithReason removes it first.
            handler.postDelayed(TimeoutRunnable(this@SmartAdapter), this@SmartAdapter.getTimeout())
            (this@SmartAdapter as SkyAdapter).adapterConnectJob(context, device)
        }
    }

    fun stopWithReason(reason: ConnectFailReason) {
        failReason = reason
        // A null token removes every pending callback and message, so a stop also cancels any
        // timeout that has not fired yet.
        handler.removeCallbacksAndMessages(null)
        (this as SkyAdapter).cancel()
    }

    open fun getExplanation(): LearnMoreSmartBundle? {
        return null
    }

    abstract suspend fun sendCommand(what: String)
    abstract suspend fun sendPairCommand(what: String, pairWhat: String)
}
