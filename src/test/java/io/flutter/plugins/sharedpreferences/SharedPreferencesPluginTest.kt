/*
 * Checks that values written through SharedPreferencesPlugin are stored in its DataStore under
 * typed keys.
 */
package io.flutter.plugins.sharedpreferences

import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedPreferencesPluginTest {
    @Test
    fun storedValuesAreReadBackFromTheDataStore() = runBlocking {
        val plugin = SharedPreferencesPlugin(RuntimeEnvironment.getApplication())
        plugin.setDouble("flutter.ratio", 0.75)
        // The int is passed as a Long and read back under a long key, while the double is read
        // back under a double key.
        plugin.setInt("flutter.count", 42L)
        val stored = plugin.context.sharedPreferencesDataStore.data.first()
        // A zero delta means the double must come back exactly.
        assertEquals(0.75, stored[doublePreferencesKey("flutter.ratio")]!!, 0.0)
        assertEquals(42L, stored[longPreferencesKey("flutter.count")])
    }
}
