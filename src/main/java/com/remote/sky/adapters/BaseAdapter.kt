/*
 * Declares, without implementing, what each remote adapter supplies: a name and a label resource,
 * the remote-page items, the volume and select touch pad buttons, the input types a given remote
 * supports, a connect timeout, and a suspending back action.
 */
package com.remote.sky.adapters

import android.content.Context
import androidx.annotation.StringRes
import com.remote.sky.adapters.smart.input.InputType
import com.remote.sky.adapters.smart.input.controls.buttons.RemoteButtonItem
import com.remote.sky.adapters.smart.input.controls.touchpad.TouchPadButton
import com.remote.sky.data.remotes.RemoteObject

/**
 * What every remote adapter offers the screens: its buttons, input types and connect timeout.
 */
abstract class BaseAdapter {
    abstract fun getName(): String
    abstract fun getBackButtons(): ArrayList<RemoteButtonItem>
    abstract fun getTimeout(): Long
    @StringRes
    abstract fun getLabelRes(): Int
    abstract suspend fun onBack(context: Context)
    abstract fun getVolumeButtons(): ArrayList<TouchPadButton>
    abstract fun getSelectButtons(): ArrayList<TouchPadButton>
    abstract fun getSupportedInputTypes(remoteObj: RemoteObject): ArrayList<InputType>
}
