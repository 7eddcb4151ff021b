/*
 * Wraps one user deletion: the id and the mosque-deletion confirmation flag are fixed at
 * construction, and each invoke sends them with the caller's token to
 * codeUserAccount.authRepository.deleteUser.
 */
package com.rennovel.masjidremote

import com.rennovel.masjidremote.model.UserAccountRequest
import com.rennovel.masjidremote.model.UserAccountsResponse

class HapusUserResponse(
    private val codeUserAccount: Code_user_account,
    private val id: String,
    private val confirmDeleteMosque: Boolean
) {
    suspend operator fun invoke(token: String): UserAccountsResponse {
        return codeUserAccount.authRepository.deleteUser(
            token,
            UserAccountRequest(
                id = id,
                confirm_delete_mosque = confirmDeleteMosque
            )
        )
    }
}
