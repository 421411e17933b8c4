/*
 * Declares one method that builds ConnectionOptions from a Context.
 */
package com.remote.sky.adapters.smart.input.options

import android.content.Context

interface ConnectionOptionsProvider {
    fun getConnectionOptions(context: Context): ConnectionOptions
}
