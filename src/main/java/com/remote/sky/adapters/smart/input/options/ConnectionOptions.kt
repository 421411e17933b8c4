package com.remote.sky.adapters.smart.input.options

import androidx.annotation.StringRes

/**
 * How to connect by hand: a title, the manual-connection text and a video id.
 */
data class ConnectionOptions(
    @StringRes val title: Int,
    @StringRes val manualConnection: Int,
    val videoLink: String
)
