/*
 * Checks two start-up paths. The first is that every field of the remote's and the TV's generated
 * R classes maps back to its resource name and type. The second is that the launcher's first
 * clickable area opens MainActivity, which then starts Code_login for a user who is not logged in.
 */
package com.rennovel.masjidtv

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rennovel.masjidremote.Code_login
import com.rennovel.masjidremote.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performClick
import org.junit.Rule

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val compose = createAndroidComposeRule<SelectorActivity>()

    @Test
    fun everyHandWrittenIdResolvesToItsName() {
        val res = ApplicationProvider.getApplicationContext<android.content.Context>().resources
        for (r in listOf(com.rennovel.masjidremote.R::class.java, R::class.java)) {
            for (type in r.declaredClasses) for (field in type.declaredFields) {
                val id = field.getInt(null)
                // Resource names may hold dots where R field names hold underscores, so the name
                // is compared after the same replacement.
                assertEquals(field.name, res.getResourceEntryName(id).replace('.', '_'))
                assertEquals(type.simpleName, res.getResourceTypeName(id))
            }
        }
    }

    @Test
    fun remoteChoiceOpensMainActivityWhichSendsALoggedOutUserToLogin() {
        // The hit areas carry no label; the remote's comes first.
        compose.onAllNodes(hasClickAction())[0].performClick()
        // Advancing the Compose clock by 500 ms lets any delay before the launch run out before
        // the started intent is read.
        compose.mainClock.advanceTimeBy(500)
        compose.waitForIdle()
        val remote = shadowOf(compose.activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, remote.component!!.className)
        // MainActivity is built from the very intent the launcher started, so its redirect runs
        // with the launcher's extras.
        val main = Robolectric.buildActivity(MainActivity::class.java, remote).setup().get()
        assertEquals(Code_login::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
