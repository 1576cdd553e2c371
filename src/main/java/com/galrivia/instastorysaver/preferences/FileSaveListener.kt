/*
 * The overloaded get and put pick the stored value type from the type of the default or value
 * argument. The named methods getString, putString, getInt, putInt and deleteFile are default
 * methods that only forward to those members. An implementation therefore writes only the abstract
 * members.
 */
package com.galrivia.instastorysaver.preferences

/**
 * The app's settings store. It also remembers, for each saved media file, the MediaStore path it
 * was registered under, so that a delete can remove that row too.
 */
interface FileSaveListener {
    /**
     * file is the key; getFilePath and removeFile look up the same key.
     */
    fun onFileSaved(file: String, path: String)
    fun getFilePath(key: String, default: String?): String?
    fun removeFile(key: String)
    fun deleteFile(key: String) = removeFile(key)

    fun get(key: String, default: Int): Int
    fun get(key: String, default: String): String
    fun get(key: String, default: Boolean): Boolean
    fun put(key: String, value: String)
    fun put(key: String, value: Int)
    fun remove(key: String)
    fun getString(key: String, default: String): String = get(key, default)
    fun putString(key: String, value: String) = put(key, value)
    fun getInt(key: String, default: Int): Int = get(key, default)
    fun putInt(key: String, value: Int) = put(key, value)

    /** Reads a JSON array stored under key, or default when there is none. */
    fun <T> getArray(key: String, type: Class<Array<T>>, default: Array<T>?): Array<T>?
}
