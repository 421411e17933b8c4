package com.remote.sky.adapters.smart.input.controls.buttons

import androidx.annotation.StringRes

/**
 * A labelled button; pressing it sends [command] through the adapter's sendCommand.
 */
class RemoteButton(@StringRes val label: Int, val command: String) : RemoteButtonItem
