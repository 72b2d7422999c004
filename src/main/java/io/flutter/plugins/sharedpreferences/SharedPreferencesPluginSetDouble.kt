package io.flutter.plugins.sharedpreferences

import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit

internal suspend fun io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin.setDouble(key: String, value: Double, ) {
val key1 = doublePreferencesKey(key)
context.sharedPreferencesDataStore.edit {
it[key1] = value
}
}
