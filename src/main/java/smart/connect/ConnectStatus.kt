/*
 * States a connection passes through, published by SmartAdapter.setStatus. Waiting and Connected
 * also count as ReadyState. Failed and Disconnected carry an exception, Aborted carries an
 * optional reason, and NewStatus carries a free-form name or string resource.
 */
package smart.connect

import androidx.annotation.StringRes

/**
 * Represents the possible states of connecting an object
 * */
sealed class ConnectStatus {
    object Idle : ConnectStatus()

    object Connecting : ConnectStatus()

    object Waiting : ConnectStatus(), ReadyState

    data class Failed(val exception: Exception) : ConnectStatus()

    data class Disconnected(val reason: Exception) : ConnectStatus()

    data class Aborted(val reason: ConnectFailReason?) : ConnectStatus()

    object Connected : ConnectStatus(), ReadyState

    data class NewStatus(val statusName: String? = null, @StringRes val statusRes: Int? = null) : ConnectStatus()
}
