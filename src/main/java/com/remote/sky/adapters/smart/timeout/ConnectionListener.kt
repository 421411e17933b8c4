/*
 * A single callback, which TimeoutRunnable invokes from its run method.
 */
package com.remote.sky.adapters.smart.timeout

interface ConnectionListener {
    fun onTimeout()
}
