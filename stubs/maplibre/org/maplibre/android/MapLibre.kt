// Stand-in for the MapLibre map renderer (org.maplibre.gl:android-sdk), whose native renderer cannot
// run on the JVM: only the members ShowMap calls. Not part of the app's own code.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor() {
    companion object {
        private val instance = MapLibre()

        /** The real one loads the native library; the stand-in has nothing to set up. */
        @JvmStatic fun getInstance(context: Context): MapLibre = instance
    }
}
