/*
 * Stores the double under the given key in the plugin's DataStore, suspending until the edit
 * transaction completes.
 */
package io.flutter.plugins.sharedpreferences

import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit

internal suspend fun SharedPreferencesPlugin.setDouble(key: String, value: Double) {
  val preferencesKey = doublePreferencesKey(key)
  context.sharedPreferencesDataStore.edit {
    it[preferencesKey] = value
  }
}
