package com.remote.sky.adapters.smart.input.controls.touchpad

import androidx.annotation.StringRes

/**
 * A touch pad button; [id] is what the adapter's tap and scroll handlers receive.
 */
class TouchPadButton(@StringRes val label: Int, val id: Int)
