/*
 * Tests the mosque's user management screen against TestCloud.api. buka saves a session for the
 * given stored user and opens Code_user_account. daftar reads the rows back as text, klik taps a
 * row button by its content description, and isiForm fills whichever add or edit dialog is showing
 * and taps its positive button. One test runs an OWNER through add, edit and delete. The other
 * checks that a server refusal appears as a toast and that an OWNER deleting itself ends the
 * session.
 */
package com.rennovel.masjidremote

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.rennovel.masjidremote.data.session.SessionManager
import com.rennovel.stubs.StoredUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Code_user_accountTest {
    /**
     * Shared by buka and by the final isLoggedIn check.
     */
    private val session = SessionManager(RuntimeEnvironment.getApplication())

    private fun buka(user: StoredUser): Code_user_account {
        val tokens = TestCloud.api.issueSession(user)
        session.saveTokens(tokens.access_token, tokens.refresh_token)
        // Tokens are saved before the build, so the screen starts signed in as that user.
        return Robolectric.buildActivity(Code_user_account::class.java).setup().get()
    }

    private fun View.semua(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).semua() } } ?: emptyList())

    /** The rows' texts, one "name\nemail - role" per user. */
    private fun Code_user_account.daftar() = findViewById<View>(R.id.userListContainer).semua().filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * single() fails if no view, or more than one, carries the description, so each row's label
     * must be unique.
     */
    private fun Code_user_account.klik(description: String) = findViewById<View>(R.id.userListContainer).semua().single { it.contentDescription == description }.performClick()

    /** Fills the add/edit dialog (fields named by their hints) and taps Simpan. */
    private fun isiForm(fullName: String, email: String, role: String? = null): AlertDialog {
        // Running the looper first lets a dialog opened by the preceding click be shown before it
        // is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val views = dialog.window!!.decorView.semua()
        views.filterIsInstance<EditText>().single { it.hint == "Nama" }.setText(fullName)
        views.filterIsInstance<EditText>().single { it.hint == "Email" }.setText(email)
        // With no role given, no radio button is tapped and the dialog keeps its default; the user
        // added this way then shows as USER.
        role?.let { views.filterIsInstance<RadioButton>().single { r -> r.text == it }.performClick() }
        // Returns the dialog so a caller can inspect it when the save was refused, as with the
        // empty email.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return dialog
    }

    @Test fun ownerAddsEditsAndDeletesUsers() {
        val owner = TestCloud.masjidBaru("OWNER").single()
        val screen = buka(owner)
        // A new mosque has only its OWNER, shown as one row.
        TestCloud.tungguSampai { screen.daftar() == listOf("Pak owner\n${owner.email} - OWNER") }

        screen.findViewById<View>(R.id.actionAddUser).performClick()
        // An empty email sets an error on the Email field. The next isiForm call fills the latest
        // dialog again without tapping add first.
        val refused = isiForm("Bu Admin", "")
        assertEquals("Email wajib diisi", refused.window!!.decorView.semua().filterIsInstance<EditText>().single { it.hint == "Email" }.error)
        isiForm("Bu Admin", "admin-${owner.id}@example.com", "ADMIN")
        TestCloud.tungguSampai { screen.daftar().size == 2 }
        screen.findViewById<View>(R.id.actionAddUser).performClick()
        isiForm("Mas User", "user-${owner.id}@example.com")
        TestCloud.tungguSampai { screen.daftar().size == 3 }
        // Rows keep the order OWNER, ADMIN, USER; the role is the text after the last " - ".
        assertEquals(listOf("OWNER", "ADMIN", "USER"), screen.daftar().map { it.substringAfterLast(" - ") })

        // Row buttons are named by action and full name, so after the edit the delete button
        // carries the new name.
        screen.klik("Ubah Mas User")
        isiForm("Mas User Baru", "user-${owner.id}@example.com")
        TestCloud.tungguSampai { "Mas User Baru\nuser-${owner.id}@example.com - USER" in screen.daftar() }

        screen.klik("Hapus Mas User Baru")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestCloud.tungguSampai { screen.daftar().size == 2 }
        // Only the deleted user is gone; the ADMIN added earlier keeps its role.
        assertFalse(TestCloud.api.store.users.any { it.email == "user-${owner.id}@example.com" })
        assertEquals("ADMIN", TestCloud.api.store.users.single { it.email == "admin-${owner.id}@example.com" }.role)
    }

    @Test fun apiErrorIsShownAndLogoutRequiredReturnsToLogin() {
        // Destructures the two users that masjidBaru created for the same mosque.
        val (owner, admin) = TestCloud.masjidBaru("OWNER", "ADMIN")
        val screen = buka(admin)
        TestCloud.tungguSampai { screen.daftar().size == 2 }

        // An ADMIN may not touch the OWNER: the server's message is shown.
        screen.klik("Ubah Pak owner")
        isiForm("Pak Owner Lain", owner.email)
        // The toast carries the server's refusal text, and the stored owner keeps its name.
        TestCloud.tungguSampai { ShadowToast.getTextOfLatestToast() == "ADMIN tidak dapat mengubah akun OWNER" }
        assertEquals("Pak owner", owner.full_name)

        // The OWNER deleting its own account deletes the mosque, which ends the session.
        val ownerScreen = buka(owner)
        // A second screen, opened after the owner's session replaced the admin's.
        TestCloud.tungguSampai { ownerScreen.daftar().size == 2 }
        ownerScreen.klik("Hapus Pak owner")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Deleting the owner removes the mosque too, so the screen finishes, opens Code_login and
        // clears the session.
        TestCloud.tungguSampai { ownerScreen.isFinishing }
        assertEquals(Code_login::class.java.name, shadowOf(ownerScreen).nextStartedActivity.component!!.className)
        assertFalse(session.isLoggedIn)
        assertTrue(TestCloud.api.store.mosques.none { it.id == owner.mosque_id })
    }
}
