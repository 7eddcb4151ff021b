/*
 * Saves a user from an AlertDialog and shows the outcome. It builds a request from the entered
 * fields and lets codeUserAccount supply the token to SimpanUserResponse. It then either shows the
 * API error, or dismisses the dialog, shows a toast, and reloads the list or returns to login.
 * Whatever the result, the final step re-enables the positive button if the dialog is still open.
 */
package com.rennovel.masjidremote

import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.rennovel.masjidremote.model.UserAccountItem
import com.rennovel.masjidremote.model.UserAccountRequest

import java.io.IOException

import kotlinx.coroutines.CancellationException

import retrofit2.HttpException

class SimpanUser(
    private val existingUser: UserAccountItem?,
    private val fullName: String,
    private val email: String,
    private val role: String,
    private val codeUserAccount: Code_user_account,
    private val dialog: AlertDialog,
    private val positiveButton: Button
) {
    suspend operator fun invoke() {
        try {
            // A null existingUser leaves id null, and SimpanUserResponse then creates a user
            // instead of updating one.
            val request = UserAccountRequest(
                id = existingUser?.id,
                full_name = fullName,
                email = email,
                role = role
            )
            val response = codeUserAccount.panggilDenganToken {
                SimpanUserResponse(existingUser, codeUserAccount, request)(it)
            }
            // No response: nothing to report, only re-enable the button
            if (response == null) return
            if (!response.success) {
                codeUserAccount.tampilkanPesanApi(response.error)
            } else {
                dialog.dismiss()
                val successMessage = if (existingUser == null) {
                    "User berhasil ditambahkan dan langsung aktif."
                } else {
                    "Data user berhasil diperbarui dan tetap aktif."
                }
                Toast.makeText(codeUserAccount, successMessage, Toast.LENGTH_SHORT).show()
                // When the server requires a logout, the stored session is cleared before leaving,
                // and the list is not reloaded.
                if (response.logout_required == true) {
                    codeUserAccount.session.clearSession()
                    codeUserAccount.kembaliKeLogin()
                } else {
                    codeUserAccount.muatDaftarUser()
                }
            }
        } catch (error: HttpException) {
            // HTTP failures go to the shared handler in codeUserAccount.
            codeUserAccount.tanganiHttpError(error)
        } catch (_: IOException) {
            Toast.makeText(codeUserAccount, "Tidak dapat terhubung ke server.", Toast.LENGTH_SHORT).show()
        } catch (error: CancellationException) {
            // The screen was closed: no failure to report, and the cancellation goes on.
            throw error
        } catch (_: Throwable) {
            Toast.makeText(codeUserAccount, "Gagal menyimpan data user.", Toast.LENGTH_SHORT).show()
        } finally {
            // The button is re-enabled only while the dialog still shows; after a successful save
            // the dialog has already been dismissed.
            if (dialog.isShowing) positiveButton.isEnabled = true
        }
    }
}
