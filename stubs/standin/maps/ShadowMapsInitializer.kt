// Robolectric shadow standing in for Play services' map renderer, which these machines lack: the
// Maps SDK initialises at once with the renderer asked for and answers the callback.
package standin.maps

import android.content.Context
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MapsInitializer::class)
class ShadowMapsInitializer {
    companion object {
        @JvmStatic
        @Implementation
        fun initialize(context: Context, renderer: MapsInitializer.Renderer?, callback: OnMapsSdkInitializedCallback?): Int {
            callback?.onMapsSdkInitialized(renderer ?: MapsInitializer.Renderer.LATEST)
            // Never an error code here, unlike the real initializer.
            return 0
        }
    }
}
