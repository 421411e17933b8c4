package app.pelrelix.sender

import smart.connect.SmartAdapter

/**
 * Sends a title and a line to the box through the current adapter's pair command.
 */
class PowerTextSender private constructor() {

    var adapter: SmartAdapter? = null

    suspend fun sendText(title: String, line: String) {
        adapter?.sendPairCommand(title, line)
    }

    companion object {
        private val instance = PowerTextSender()

        fun getInstance(): PowerTextSender = instance
    }
}
