/*
 * Chooses between creating and updating one user: with no existingUser the prebuilt request goes
 * to authRepository.createUser, otherwise to updateUser, each called with the caller's token.
 */
package com.rennovel.masjidremote

import com.rennovel.masjidremote.model.UserAccountItem
import com.rennovel.masjidremote.model.UserAccountRequest
import com.rennovel.masjidremote.model.UserAccountsResponse

class SimpanUserResponse(
    private val existingUser: UserAccountItem?,
    private val codeUserAccount: Code_user_account,
    private val request: UserAccountRequest
) {
    suspend operator fun invoke(token: String): UserAccountsResponse {
        return if (existingUser == null) {
            codeUserAccount.authRepository.createUser(token, request)
        } else {
            codeUserAccount.authRepository.updateUser(token, request)
        }
    }
}
