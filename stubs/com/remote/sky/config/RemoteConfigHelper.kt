// Stand-in for the remote-config service: it serves the defaults shipped with the app (res/xml/remote_config_defaults.xml).
package com.remote.sky.config

import android.content.Context
import android.content.res.XmlResourceParser
import androidx.annotation.XmlRes

class RemoteConfigHelper private constructor() {

    private val values = HashMap<String, String>()

    // Reads <entry><key/><value/></entry> pairs; a later call adds to and overrides earlier ones.
    fun setDefaults(context: Context, @XmlRes defaultsRes: Int) {
        val parser = context.resources.getXml(defaultsRes)
        var tag: String? = null
        var key: String? = null
        while (parser.next() != XmlResourceParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlResourceParser.START_TAG -> tag = parser.name
                XmlResourceParser.END_TAG -> tag = null
                XmlResourceParser.TEXT -> when (tag) {
                    "key" -> key = parser.text.trim()
                    "value" -> key?.let { values[it] = parser.text.trim() }
                }
            }
        }
        parser.close()
    }

    // Like the service, a key without a value gives an empty string.
    fun getString(key: String): String {
        return values[key] ?: ""
    }

    companion object {
        private val instance = RemoteConfigHelper()

        @JvmStatic
        fun getInstance(): RemoteConfigHelper = instance
    }
}
