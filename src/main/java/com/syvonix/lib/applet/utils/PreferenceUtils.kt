/*
 * Keeps a delegated property's value in one private SharedPreferences file. Reads pick the typed
 * getter from the runtime type of the default, and writes pick the typed setter from the type of
 * the value. An absent key reads as the default. migrateSharedPreferences stands apart: it copies
 * one preferences file into another and then clears the source.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property kept in the SDK's shared preferences under key; default until set. Holds Long, Int,
 * Boolean, Float and String values, and lists of strings (kept as a set: order and repeats are
 * not kept).
 */
class PreferenceUtils<T>(context: Context, private val key: String, private val default: T) : ReadWriteProperty<Any?, T> {
    /**
     * Taken from the application context, so the same file is used whatever context the property
     * was made with.
     */
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = with(preferences) {
        // The branch follows the default's type, not the stored value's: a key stored with another
        // type makes the typed getter throw ClassCastException, and a null default matches no
        // branch and throws.
        when (default) {
            is Long -> getLong(key, default)
            is Int -> getInt(key, default)
            is Boolean -> getBoolean(key, default)
            is Float -> getFloat(key, default)
            is String -> getString(key, default)
            is List<*> -> getStringSet(key, null)?.toList() ?: default
            else -> throw IllegalArgumentException("Unsupported preference type of $key")
        } as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        with(preferences.edit()) {
            // A null value, or one of another type, matches no branch and throws before anything
            // is put.
            when (value) {
                is Long -> putLong(key, value)
                is Int -> putInt(key, value)
                is Boolean -> putBoolean(key, value)
                is Float -> putFloat(key, value)
                is String -> putString(key, value)
                is List<*> -> putStringSet(key, value.filterIsInstance<String>().toSet())
                else -> throw IllegalArgumentException("Unsupported preference type of $key")
            }
            // apply writes to disk later, but the new value is visible at once to reads in this
            // process.
            apply()
        }
    }

    companion object {
        private const val PREFERENCES_NAME = "fin_applet_preferences"

        /** Moves every entry of the preferences [from] into [to] (kept where [to] has the key), then empties [from]. */
        @JvmStatic
        fun migrateSharedPreferences(context: Context, from: String, to: String) {
            // Copying a file into itself and then clearing it would empty it.
            if (from == to) return
            val old = context.getSharedPreferences(from, Context.MODE_PRIVATE)
            if (old.all.isEmpty()) return
            val target = context.getSharedPreferences(to, Context.MODE_PRIVATE)
            val editor = target.edit()
            // Keys already in the target keep the target's value: from {a=1, b=2} into {a=5} gives
            // {a=5, b=2}. A value of a type matching no branch is dropped.
            old.all.forEach { (key, value) ->
                if (!target.contains(key)) {
                    when (value) {
                        is String -> editor.putString(key, value)
                        is Int -> editor.putInt(key, value)
                        is Long -> editor.putLong(key, value)
                        is Float -> editor.putFloat(key, value)
                        is Boolean -> editor.putBoolean(key, value)
                        is Set<*> -> editor.putStringSet(key, value.filterIsInstance<String>().toSet())
                    }
                }
            }
            // commit writes synchronously, so the copies are written before the next line clears
            // the source.
            editor.commit()
            old.edit().clear().commit()
        }
    }
}
