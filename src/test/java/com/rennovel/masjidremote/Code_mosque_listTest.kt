/*
 * Tests the mosque list screen against the shared fake cloud: it creates two mosques with random
 * names, one with a random city, signs in as the first one's user, and checks that both are
 * listed, that a city search narrows the list to one row and that reset brings both back with the
 * field cleared.
 */
package com.rennovel.masjidremote

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.rennovel.masjidremote.data.session.SessionManager
import com.rennovel.stubs.CloudApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Code_mosque_listTest {
    /**
     * Collects the text of every TextView in the tree, depth first; views that show no text add
     * nothing.
     */
    private fun View.texts(): List<String> =
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() } else listOfNotNull((this as? TextView)?.text?.toString())

    @Test fun listsSearchesByCityAndResets() {
        // Names and a city of their own, because other tests add mosques to the same server.
        val (bandung, surabaya) = listOf("Bandung", "Surabaya-" + CloudApi.newToken().take(6)).map { city ->
            TestCloud.api.mosqueOf(TestCloud.masjidBaru("OWNER").single()).apply { name = "Masjid " + CloudApi.newToken().take(6); this.city = city }
        }
        // The session belongs to the Bandung mosque's user, issued on the server, so the list
        // loads as a signed-in user.
        val tokens = TestCloud.api.issueSession(TestCloud.api.store.users.first { it.mosque_id == bandung.id })
        SessionManager(RuntimeEnvironment.getApplication()).saveTokens(tokens.access_token, tokens.refresh_token)
        val list = Robolectric.buildActivity(Code_mosque_list::class.java).setup().get()
        val container = list.findViewById<ViewGroup>(R.id.mosqueListContainer)

        // containsAll is used because other tests' mosques are listed as well.
        TestCloud.tungguSampai { container.texts().containsAll(listOf(bandung.name, surabaya.name)) }

        // The city is typed in lowercase, so the search has to match regardless of case.
        list.findViewById<TextView>(R.id.etSearch).text = surabaya.city.lowercase()
        list.findViewById<View>(R.id.btnSearch).performClick()
        // Exactly one row is expected, because the random city suffix matches only the Surabaya
        // mosque.
        TestCloud.tungguSampai { container.childCount == 1 }
        assertTrue(surabaya.name in container.texts())
        // The row shows the city with the "Kota: " prefix.
        assertTrue("Kota: ${surabaya.city}" in container.texts())

        list.findViewById<View>(R.id.btnReset).performClick()
        TestCloud.tungguSampai { container.texts().containsAll(listOf(bandung.name, surabaya.name)) }
        // Reset also empties the search field.
        assertEquals("", list.findViewById<TextView>(R.id.etSearch).text.toString())
    }
}
