/*
 * Fetches the user list by passing the caller's token unchanged to
 * codeUserAccount.authRepository.users.
 */
package com.rennovel.masjidremote

import com.rennovel.masjidremote.model.UserAccountsResponse

class MuatDaftarUserResponse(
    private val codeUserAccount: Code_user_account
) {
    suspend operator fun invoke(token: String): UserAccountsResponse {
        return codeUserAccount.authRepository.users(token)
    }
}
