package coach.mats.android

import android.content.Context
import android.os.Bundle
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity(), OnMapsSdkInitializedCallback {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MapsInitializer.initialize(applicationContext, MapsInitializer.Renderer.LATEST, this)
    }

    /*
  Listener method that Google Maps calls back after asynchronously initializing the Maps
  SDK with the specified renderer.
  */
    override fun onMapsSdkInitialized(renderer: MapsInitializer.Renderer) {
        // The "flutter." prefix in this file lets the Flutter shared_preferences plugin read it as
        // mapRenderer; the stored ordinal depends on Renderer's enum order.
        getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .edit().putInt("flutter.mapRenderer", renderer.ordinal).apply()
    }
}
