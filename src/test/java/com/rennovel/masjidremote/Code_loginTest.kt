/*
 * Drives the login screen through the stubbed sign-in: the system property picks which fake-cloud
 * user signs in, and the test then checks that the dashboard is started and that the stored
 * session and role come from the server's latest session for that owner.
 */
package com.rennovel.masjidremote

import com.rennovel.masjidremote.data.session.SessionManager
import com.rennovel.stubs.FakeGoogleSignIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Code_loginTest {
    @Test fun googleLoginSavesSessionAndOpensDashboard() {
        val owner = TestCloud.masjidBaru("OWNER").single()
        // The property is set before the activity is built, so the stub answers with this owner's
        // email.
        System.setProperty(FakeGoogleSignIn.SETTING, owner.email)
        val login = Robolectric.buildActivity(Code_login::class.java).setup().get()

        login.findViewById<android.view.View>(R.id.btnLoginGoogle).performClick()
        TestCloud.tungguSampai { shadowOf(login).peekNextStartedActivity() != null }

        assertEquals(Code_dashboard::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // The session is filtered by user, since other tests add sessions to the same server.
        val session = TestCloud.api.store.sessions.last { it.user_id == owner.id }
        assertEquals(session.access_token, SessionManager(login).accessToken)
        assertEquals("OWNER", SessionManager(login).userRole)
    }
}
