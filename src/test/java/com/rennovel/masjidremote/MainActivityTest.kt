/*
 * Checks that MainActivity forwards to Code_dashboard when tokens are already saved.
 */
package com.rennovel.masjidremote

import com.rennovel.masjidremote.data.session.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // The way without a session (to login) is StartTest's.
    @Test fun savedSessionGoesToDashboard() {
        // Tokens are stored before MainActivity is built, so its launch sees a session.
        SessionManager(RuntimeEnvironment.getApplication()).saveTokens("access", "refresh")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The dashboard must be the next started activity.
        assertEquals(Code_dashboard::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
