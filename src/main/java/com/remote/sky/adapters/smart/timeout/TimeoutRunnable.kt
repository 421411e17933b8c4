package com.remote.sky.adapters.smart.timeout

/**
 * Posted when a connect sequence starts; tells the listener the time is up.
 */
class TimeoutRunnable(private val listener: ConnectionListener) : Runnable {
    override fun run() {
        listener.onTimeout()
    }
}
