package name.raltelio.common

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources

/**
 * Wrapper over the app's shared preferences and resources.
 * Has only the added convenience methods.
 */
class ResourcePrefs(context: Context) : SharedPreferences {
    private val prefs: SharedPreferences = BaseApp.getSharedPrefs(context)
    private val resources = context.resources

    /**
     * Returns a Boolean preference value and may get it from [Resources]
     * @param key The name of the preference to retrieve.
     * @param resId A Boolean resource ID to supply a default value.
     * @return The currently set Boolean value, or the default specified
     */
    fun getBooleanOrResource(key: String, resId: Int): Boolean {
        // getBoolean needs a default, so presence is checked first and the false is never
        // returned. A non-Boolean value stored under key throws ClassCastException.
        return if (contains(key)) {
            getBoolean(key, false)
        } else resources.getBoolean(resId)
    }

    /**
     * Returns a String preference value and may get it from [Resources]
     * @param key The name of the preference to retrieve.
     * @param resId A String resource ID to supply a default value.
     * @return The currently set String value, or the default specified
     */
    fun getStringOrResource(key: String, resId: Int): String {
        // Only a missing key falls back to the resource. A stored empty string is returned as is.
        return getString(key, null) ?: resources.getString(resId)
    }

    /** Returns a Char preference value, or the default specified.
     * @param key The name of the preference to retrieve.
     * @param defValue Value to return if this preference does not exist.
     * @return The first character of the currently set String value, or the default specified
     */
    fun getCharOrDefault(key: String, defValue: Char): Char {
        // Only a missing key yields defValue. get(0) on a stored empty string throws.
        return getString(key, null)?.get(0) ?: defValue
    }

    /**
     * Removes the key and its contents.
     * @param key The name of the preference to remove.
     */
    fun removeKey(key: String) {
        // apply() updates memory at once and writes to disk in the background.
        edit().remove(key).apply()
    }

    /** Stores a key-value pair of any allowed type, applying the change asynchronously.
     * If the type is wrong, nothing happens.
     *
     * @param key name of key to store
     * @param value value to store
     */
    fun putAny(key: String, value: Any?) {
        // Null, Double, sets and other types match no branch and are dropped without error. Each
        // branch opens its own editor.
        when (value) {
            is Boolean -> edit().putBoolean(key, value).apply()
            is Float -> edit().putFloat(key, value).apply()
            is Int -> edit().putInt(key, value).apply()
            is Long -> edit().putLong(key, value).apply()
            is String -> edit().putString(key, value).apply()
        }
    }

    /**
     * These overrides delegate to prefs, so edits and listeners act on the same store as the
     * helpers above.
     */
    override fun contains(key: String) = prefs.contains(key)

    override fun edit(): SharedPreferences.Editor = prefs.edit()

    override fun getAll(): MutableMap<String, *> = prefs.all

    override fun getBoolean(key: String, defValue: Boolean) = prefs.getBoolean(key, defValue)

    override fun getFloat(key: String, defValue: Float) = prefs.getFloat(key, defValue)

    override fun getInt(key: String, defValue: Int) = prefs.getInt(key, defValue)

    override fun getLong(key: String, defValue: Long) = prefs.getLong(key, defValue)

    override fun getString(key: String, defValue: String?) = prefs.getString(key, defValue)

    override fun getStringSet(key: String, defValues: MutableSet<String>?) = prefs.getStringSet(key, defValues)

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
