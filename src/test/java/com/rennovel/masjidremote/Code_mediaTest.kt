/*
 * Checks that the media screen refuses a picked video larger than 1920x1080 and names its size in
 * the warning. No TV is paired, so the list load fails first, and the video is refused before any
 * upload.
 */
package com.rennovel.masjidremote

import android.view.View
import android.widget.TextView
import com.rennovel.masjidremote.data.session.SessionManager
import com.rennovel.stubs.DocumentPicker
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Code_mediaTest {
    @Test fun aVideoLargerThan1920x1080IsRefusedWithItsSize() {
        SessionManager(RuntimeEnvironment.getApplication()).saveTokens("akses", "segar")
        val screen = Robolectric.buildActivity(Code_media::class.java).setup().get()
        // No TV is paired: the list fails first, then the video is refused before any upload.
        TestCloud.tungguSampai { !screen.findViewById<View>(R.id.progressLoading).isShown }

        screen.findViewById<View>(R.id.btnTambah).performClick()
        // DocumentPicker answers the picker intent the screen started with a generated 3840x2160
        // MP4.
        DocumentPicker.answer(screen, shadowOf(screen).nextStartedActivityForResult.intent, videoMp4(3840, 2160, 5))

        TestCloud.tungguSampai {
            // The warning must match exactly, with the video's own width and height placed before
            // the limit.
            screen.findViewById<TextView>(R.id.tvWarning).text == "Resolusi video 3840x2160 melebihi batas 1920x1080"
        }
    }
}
