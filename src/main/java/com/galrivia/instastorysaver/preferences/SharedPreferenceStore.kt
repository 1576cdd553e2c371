/*
 * Backs the store with two private SharedPreferences files, one for settings and one mapping each
 * saved file key to its path, so removing a key from one never touches the other. Every write goes
 * through apply, which updates the in-memory values at once and writes to disk in the background.
 */
package com.galrivia.instastorysaver.preferences

import android.content.Context
import com.google.gson.Gson

/** FileSaveListener over the app's SharedPreferences; saved-file paths live in a second file. */
class SharedPreferenceStore(context: Context) : FileSaveListener {
    private val preferences = context.getSharedPreferences("story-saver-settings", Context.MODE_PRIVATE)
    private val savedFiles = context.getSharedPreferences("story-saver-files", Context.MODE_PRIVATE)

    override fun onFileSaved(file: String, path: String) = savedFiles.edit().putString(file, path).apply()
    override fun getFilePath(key: String, default: String?): String? = savedFiles.getString(key, default)
    override fun removeFile(key: String) = savedFiles.edit().remove(key).apply()

    override fun get(key: String, default: Int): Int = preferences.getInt(key, default)
    /**
     * The platform declares getString as nullable, so the elvis keeps this overload's return type
     * non-null.
     */
    override fun get(key: String, default: String): String = preferences.getString(key, default) ?: default
    override fun get(key: String, default: Boolean): Boolean = preferences.getBoolean(key, default)
    override fun put(key: String, value: String) = preferences.edit().putString(key, value).apply()
    override fun put(key: String, value: Int) = preferences.edit().putInt(key, value).apply()
    override fun remove(key: String) = preferences.edit().remove(key).apply()

    /**
     * A missing key gives default, and so does stored text that Gson reads as JSON null. Text that
     * is not valid JSON for type makes Gson throw, and the exception reaches the caller. For
     * example, "[1,2]" with an Array<Int> class gives [1, 2].
     */
    override fun <T> getArray(key: String, type: Class<Array<T>>, default: Array<T>?): Array<T>? =
        preferences.getString(key, null)?.let { Gson().fromJson(it, type) } ?: default
}
