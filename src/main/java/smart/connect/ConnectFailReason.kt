/*
 * Reasons a connection was stopped, each paired with a string resource for its message.
 * stopWithReason stores one in failReason.
 */
package smart.connect

import androidx.annotation.StringRes
import com.osfunapps.remoteforskyindia.R

enum class ConnectFailReason(@StringRes val messageRes: Int) {
    WIFI_DISCONNECTED(R.string.connection_failed_wifi_disconnected),
    USER_INITIATED(R.string.connection_failed_user_stopped),
    TIMEOUT(R.string.connection_failed_timeout_reached)
}
