// Stand-in for the Google sign-in service: a Robolectric shadow of the framework CredentialManager
// (registered by the shadows= line of src/test/resources/robolectric.properties). Not part of the app.
// The system property masjid.google.email names the signed-in Google account; "cancel" answers as if
// the person closed the account picker, "none" as if the device had no Google account.
package com.rennovel.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Base64
import java.util.concurrent.Executor

@Implements(value = android.credentials.CredentialManager::class, minSdk = 34)
class FakeGoogleSignIn {
    companion object {
        const val SETTING = "masjid.google.email"

        /** An unsigned JWT: googleid decodes its payload and needs "sub"; the cloud API reads "email". */
        fun idToken(email: String): String {
            val base64 = { text: String -> Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray()) }
            val now = System.currentTimeMillis() / 1000
            return base64("""{"alg":"RS256","typ":"JWT"}""") + "." +
                base64("""{"iss":"https://accounts.google.com","aud":"masjid-remote","sub":"${email.hashCode().toUInt()}","email":"$email","email_verified":true,"name":"${email.substringBefore('@')}","iat":$now,"exp":${now + 3600}}""") +
                ".c2ln"
        }
    }

    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val email = System.getProperty(SETTING) ?: "tester@example.com"
        executor.execute {
            when (email) {
                "cancel" -> callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "cancelled"))
                "none" -> callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no account"))
                else -> {
                    val data = GoogleIdTokenCredential.Builder().setId(email).setIdToken(idToken(email))
                        .setDisplayName(email.substringBefore('@')).build().data
                    callback.onResult(GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)))
                }
            }
        }
    }
}
