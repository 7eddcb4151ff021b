// Stand-in servers: starts the replacements of the outside servers (stubs/servers) on this machine for
// the start (src/test/java/com/rennovel/start/Main.kt). Not part of the app.
// Run: mvn -q -B test-compile exec:java@stubs
package com.rennovel.stubs

import java.io.File

object Servers {
    @JvmStatic fun main(args: Array<String>) {
        // The store outlives a restart; -Dstubs.dir=... keeps it elsewhere than target/stubs.
        val dir = File(System.getProperty("stubs.dir") ?: "target/stubs").apply { mkdirs() }
        val cloud = CloudApi(File(dir, "cloud-api.json"), 8780).start()
        println("cloud API on http://127.0.0.1:${cloud.port}/api/ (store ${File(dir, "cloud-api.json").absolutePath})")
        println("prayer times on http://127.0.0.1:${PrayerTimesApi(8781).start().port}/v1/calendar/{year}/{month}")
        println("geocoding on http://127.0.0.1:${Geocoding(File("stubs/servers/places.json"), 8782).start().port}/ (nominatim/, photon/, overpass/)")
        Thread.currentThread().join()
    }
}
