/*
 * Saves the value as a Long preference in the plugin's DataStore, suspending until the edit
 * completes.
 */
package io.flutter.plugins.sharedpreferences

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey

internal suspend fun SharedPreferencesPlugin.setInt(key: String, value: Long) {
  val preferencesKey = longPreferencesKey(key)
  context.sharedPreferencesDataStore.edit {
    it[preferencesKey] = value
  }
}
