/*
 * Stores and reads booleans and strings by key in one private SharedPreferences file, which
 * getPreferences reopens on every call. Writes use apply, so they return at once and are saved in
 * the background.
 */
package com.dalrelix.talrorex.colorsystemandroid.misc

import android.content.Context
import android.content.SharedPreferences

import edu.talrorex.colorsystem.R

class AppHelpers (val context: Context) {

    // the preferences file is named after the resource id of preference_file_key
    private fun getPreferences(): SharedPreferences {
        return context.getSharedPreferences(R.string.preference_file_key.toString(), Context.MODE_PRIVATE)
    }

    fun saveBoolToPreferences(key: String, bool: Boolean) {
        val editor = getPreferences().edit()

        editor.putBoolean(key, bool)
        editor.apply()
    }

    fun getBoolFromPreferences(key: String): Boolean {
        // A key that was never saved reads as false.
        return getPreferences().getBoolean(key, false)
    }

    fun saveStringToPreferences(key: String, string: String?) {
        val editor = getPreferences().edit()

        // Passing null removes the key, so a later read returns "".
        editor.putString(key, string)
        editor.apply()
    }

    fun getStringFromPreferences(key: String): String {
        return getPreferences().getString(key, "") ?: ""
    }
}
