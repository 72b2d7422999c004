/*
 * Checks that launching MainActivity writes the LATEST map renderer's ordinal into Flutter's
 * shared preferences.
 */
package coach.mats.android

import android.content.Context
import com.google.android.gms.maps.MapsInitializer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startStoresTheMapRenderer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val prefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // The -1 default makes a missing key fail the check.
        assertEquals(MapsInitializer.Renderer.LATEST.ordinal, prefs.getInt("flutter.mapRenderer", -1))
    }
}
