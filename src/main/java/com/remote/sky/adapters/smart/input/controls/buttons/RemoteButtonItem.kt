package com.remote.sky.adapters.smart.input.controls.buttons

/**
 * An item on the remote page.
 */
interface RemoteButtonItem
