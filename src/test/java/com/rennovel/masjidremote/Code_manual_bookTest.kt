/*
 * Checks that the manual screen shows ten page images, found by the "Halaman" content description,
 * each with a drawable, and that the dashboard action finishes the screen.
 */
package com.rennovel.masjidremote

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Code_manual_bookTest {
    @Test fun showsTheTenPagesAndGoesBack() {
        val manual = Robolectric.buildActivity(Code_manual_book::class.java).setup().get()
        val pages = ArrayList<View>()
        manual.window.decorView.findViewsWithText(pages, "Halaman", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        // Only images with a drawable are counted, so an empty page lowers the count.
        assertEquals(10, pages.count { (it as android.widget.ImageView).drawable != null })

        manual.findViewById<View>(R.id.actionDashboard).performClick()
        assertTrue(manual.isFinishing)
    }
}
