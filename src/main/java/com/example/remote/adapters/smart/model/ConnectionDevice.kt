package com.example.remote.adapters.smart.model

/**
 * A box the app can connect to: its name and its IP address.
 */
open class ConnectionDevice(val name: String, val ip: String)
