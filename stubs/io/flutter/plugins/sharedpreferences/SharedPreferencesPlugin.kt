// Stand-in for Flutter's shared_preferences plugin: only the context that its preference
// functions use, and the plugin's single preferences DataStore on the real datastore-preferences.
package io.flutter.plugins.sharedpreferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.sharedPreferencesDataStore: DataStore<Preferences> by preferencesDataStore("FlutterSharedPreferences")

class SharedPreferencesPlugin(val context: Context)
