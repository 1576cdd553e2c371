// Part of the small stand-in for the Fetch2 download library (not the real library).
package com.tonyodev.fetch2core

import java.io.Serializable

/** Read-only string key/value data attached to a request; stored with the download record. */
open class Extras(map: Map<String, String> = emptyMap()) : Serializable {
    protected val data: MutableMap<String, String> = LinkedHashMap(map)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        data[key]?.toBooleanStrictOrNull() ?: defaultValue

    fun getString(key: String, defaultValue: String): String = data[key] ?: defaultValue

    /** Returns a mutable copy; changing the copy does not change this object. */
    fun toMutableExtras(): MutableExtras = MutableExtras(data)

    internal fun toMap(): Map<String, String> = HashMap(data)

    override fun toString(): String = data.toString()
}

class MutableExtras(map: Map<String, String> = emptyMap()) : Extras(map) {
    fun putString(key: String, value: String) {
        data[key] = value
    }

    fun putBoolean(key: String, value: Boolean) {
        data[key] = value.toString()
    }
}
