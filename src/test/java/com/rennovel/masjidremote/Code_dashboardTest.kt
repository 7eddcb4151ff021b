/*
 * Robolectric tests for the dashboard activity against the shared fake cloud in TestCloud. Each
 * test creates fresh users with masjidBaru, issues them a session on the server, stores the tokens
 * through SessionManager and only then builds the activity, so the screen's first requests carry
 * them. Results arrive asynchronously, so checks poll with tungguSampai instead of asserting right
 * after setup.
 */
package com.rennovel.masjidremote

import android.view.View
import com.rennovel.masjidremote.data.session.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Code_dashboardTest {
    /**
     * The tests read the dashboard's outcome back through this manager, such as isLoggedIn after
     * logout and the rotated accessToken after a refresh.
     */
    private val session = SessionManager(RuntimeEnvironment.getApplication())

    /** Signs the user in on the cloud API, keeps its tokens as login would, and opens the dashboard. */
    private fun bukaDashboard(user: com.rennovel.stubs.StoredUser, accessToken: String? = null): Code_dashboard {
        val tokens = TestCloud.api.issueSession(user)
        // An accessToken argument replaces only the access token and keeps the server's valid
        // refresh token, which is how rejectedAccessTokenIsRefreshed plants a token the server
        // never issued.
        session.saveTokens(accessToken ?: tokens.access_token, tokens.refresh_token)
        return Robolectric.buildActivity(Code_dashboard::class.java).setup().get()
    }

    private fun Code_dashboard.teks(id: Int) = findViewById<android.widget.TextView>(id).text.toString()

    @Test fun menusFollowTheRole() {
        // Expected enabled state of the user-account and mosque-profile menus per role: OWNER
        // both, ADMIN only user accounts, USER neither.
        val expected = mapOf("OWNER" to listOf(true, true), "ADMIN" to listOf(true, false), "USER" to listOf(false, false))
        // One user is created per role key, and each gets its own dashboard, checked against that
        // role's entry.
        TestCloud.masjidBaru(*expected.keys.toTypedArray()).forEach { user ->
            val dashboard = bukaDashboard(user)
            // The menu check comes after this wait, so it runs once the role and location have
            // loaded.
            TestCloud.tungguSampai { dashboard.teks(R.id.tvUserRole) == user.role && dashboard.teks(R.id.tvMosqueLocation) == "Bandung - Jawa Barat" }
            assertEquals(user.full_name, dashboard.teks(R.id.tvUserName))
            assertEquals(expected[user.role], listOf(R.id.menuUserAccount, R.id.menuMosqueProfile).map { dashboard.findViewById<View>(it).isEnabled })
            TestCloud.tungguSampai { dashboard.findViewById<View>(R.id.ivMosqueLogo).visibility == View.VISIBLE }
        }
    }

    @Test fun logoutRevokesTheSessionAndReturnsToLogin() {
        val dashboard = bukaDashboard(TestCloud.masjidBaru("OWNER").single())
        // The session bukaDashboard just issued is the last in the store; the test keeps it to
        // check its revoked flag later.
        val serverSession = TestCloud.api.store.sessions.last()

        dashboard.findViewById<View>(R.id.actionLogout).performClick()

        // The login screen and the local sign-out are asserted right after the click, while the
        // server-side revocation is polled for.
        assertEquals(Code_login::class.java.name, shadowOf(dashboard).nextStartedActivity.component!!.className)
        assertFalse(session.isLoggedIn)
        TestCloud.tungguSampai { serverSession.revoked }
    }

    @Test fun rejectedAccessTokenIsRefreshed() {
        val owner = TestCloud.masjidBaru("OWNER").single()
        // The server never issued "kedaluwarsa", so the first call is rejected and the screen has
        // to use the refresh token.
        val dashboard = bukaDashboard(owner, accessToken = "kedaluwarsa")
        val serverSession = TestCloud.api.store.sessions.last()

        // The server rotates the pair in place; the screen keeps the new one and then shows the user.
        TestCloud.tungguSampai { session.accessToken == serverSession.access_token && dashboard.teks(R.id.tvUserName) == owner.full_name }
        assertNotEquals("kedaluwarsa", session.accessToken)
    }
}
