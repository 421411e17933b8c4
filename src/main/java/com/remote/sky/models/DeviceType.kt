/*
 * Device types, each holding a string resource id that getLocalName returns.
 */
package com.remote.sky.models

import androidx.annotation.StringRes
import com.osfunapps.remoteforskyindia.R

enum class DeviceType(@StringRes private val localName: Int) {
    SKY(R.string.sky);

    @StringRes
    fun getLocalName(): Int = localName
}
