/*
 * Acts as a Kotlin property delegate that stores one value under name in the private preferences
 * file "default". Each read fetches the value, and each assignment writes it. The getter and
 * setter are chosen by the runtime type of default when reading and of value when writing. Only
 * Long, Int, Float, String and Boolean are handled, and other types throw
 * IllegalArgumentException. The preferences file is opened on first access.
 */
package com.FenbeTia.FenbeTia_android.extensionfunctions

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class Preference<T>(val context: Context, val name: String, val default: T) : ReadWriteProperty<Any?, T> {
    val prefs: SharedPreferences by lazy {
        context.getSharedPreferences("default", Context.MODE_PRIVATE)
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return findPreference(name, default)
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        putPreference(name, value)
    }

    /**
     * A default of 0 reads with getInt. A value stored under the same name with another type makes
     * SharedPreferences throw ClassCastException.
     */
    private fun findPreference(name: String, default: T): T = with(prefs) {
        val res: Any = when (default) {
            is Long -> getLong(name, default)
            is Int -> getInt(name, default)
            is Float -> getFloat(name, default)
            is String -> getString(name, default)
            is Boolean -> getBoolean(name, default)
            else -> throw IllegalArgumentException("This type cannot be fetched from shared preferences.")
        }
        (res as T)
    }

    /**
     * apply queues the write asynchronously, unlike the commit in isAppUpdated.
     */
    private fun putPreference(name: String, value: T) = with(prefs.edit()) {
        when (value) {
            is Long -> putLong(name, value)
            is Int -> putInt(name, value)
            is Float -> putFloat(name, value)
            is String -> putString(name, value)
            is Boolean -> putBoolean(name, value)
            else -> throw IllegalArgumentException("This type cannot be saved into shared preferences")
        }.apply()
    }
}
