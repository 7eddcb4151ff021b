package com.rennovel.masjidremote

import android.os.Looper
import com.rennovel.stubs.CloudApi
import com.rennovel.stubs.StoredMosque
import com.rennovel.stubs.StoredUser
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The cloud API replacement for the tests, started once per test sandbox on a free port. Touch it
 * before anything reads RetrofitClient: RetrofitClient reads the server setting once.
 */
object TestCloud {
    val api: CloudApi = CloudApi(File.createTempFile("cloud-api", ".json").apply { deleteOnExit() }).start().also {
        System.setProperty("masjid.server.remote-host.example", "http://127.0.0.1:${it.port}")
    }

    /** A new mosque (with a logo) and one user for each role given, the first being its OWNER. */
    fun masjidBaru(vararg roles: String): List<StoredUser> {
        val mosque = StoredMosque(id = CloudApi.newId("msq"), code = "MSJ-TEST", name = "Masjid Al-Ikhlas",
            city = "Bandung", province = "Jawa Barat")
        mosque.logo_url = api.saveFile("uploads/logos/${mosque.id}.png",
            File("src/main/res/drawable/logo_program.png").readBytes())
        api.store.mosques += mosque
        return roles.map { role ->
            StoredUser(id = CloudApi.newId("usr"), mosque_id = mosque.id, email = "${CloudApi.newId(role.lowercase())}@example.com",
                full_name = "Pak ${role.lowercase()}", role = role).also { api.store.users += it }
        }
    }

    /** Runs the main looper until the condition holds: network replies reach the screens through it. */
    fun tungguSampai(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
