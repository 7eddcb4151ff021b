/*
 * Checks that the donation screen shows one image for each of the five payment channels, each
 * found by its content description and each with a drawable loaded, and that the dashboard action
 * finishes the screen.
 */
package com.rennovel.masjidremote

import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Code_donationTest {
    @Test fun showsTheChannelsAndGoesBack() {
        val donation = Robolectric.buildActivity(Code_donation::class.java).setup().get()
        val channels = listOf("Bank BCA", "DANA", "GoPay", "OVO", "ShopeePay").map { name ->
            ArrayList<View>().also { donation.window.decorView.findViewsWithText(it, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
                .filterIsInstance<ImageView>().single()
        }
        assertEquals(5, channels.count { it.drawable != null })

        donation.findViewById<View>(R.id.actionDashboard).performClick()
        assertTrue(donation.isFinishing)
    }
}
