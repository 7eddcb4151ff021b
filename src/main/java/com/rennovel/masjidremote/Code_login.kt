/*
 * Signs the user in with a Google ID token and then opens the dashboard. onCreate skips the screen
 * when SessionManager already reports a login. Otherwise it looks up views by resource name and
 * wires their clicks. A click starts a coroutine that gets a Google credential from Credential
 * Manager, sends the ID token through AuthRepository and stores the returned tokens. The
 * isSubmitting flag, changed only through setSubmitting, blocks both buttons while a request runs
 * and is cleared in a finally block. Credential, HTTP and network failures each become a message
 * in the optional error TextView.
 */
package com.rennovel.masjidremote

import android.content.Intent
import android.content.MutableContextWrapper
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.NoCredentialException
import androidx.lifecycle.lifecycleScope
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.rennovel.masjidremote.data.session.SessionManager
import com.rennovel.masjidremote.network.RetrofitClient
import com.rennovel.masjidremote.repository.AuthRepository
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException
import java.io.IOException
import java.util.Locale

class Code_login : AppCompatActivity() {

    companion object {
        /**
         * Passed as the server client id to both credential options, so the returned ID token is
         * issued for this id.
         */
        private const val GOOGLE_WEB_CLIENT_ID =
            "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"
    }

    /**
     * Assigned first thing in onCreate, before any other member reads it.
     */
    private lateinit var session: SessionManager
    /**
     * Lazy, so the repository and RetrofitClient.apiService are first touched on a login attempt;
     * a user who is redirected at once never builds them.
     */
    private val authRepository by lazy {
        AuthRepository(RetrofitClient.apiService)
    }

    /**
     * Assigned in bindViews; requiredView throws if no listed name resolves, so a mismatched
     * layout fails in onCreate rather than on a later click.
     */
    private lateinit var btnLoginGoogle: TextView
    /**
     * Nullable because the layout may lack these views; every use goes through a safe call.
     */
    private var btnRegister: View? = null
    private var tvError: TextView? = null

    /**
     * True from the start of a login until its finally block; both click listeners return early
     * while it is set, so a double tap cannot start two sign-ins.
     */
    private var isSubmitting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        session = SessionManager(this)

        // Returns before setContentView, so no layout is inflated; bukaDashboard also finishes
        // this activity.
        if (session.isLoggedIn()) {
            bukaDashboard()
            return
        }

        setContentView(R.layout.layout_login)

        // bindViews must run first, because setupActions reads the lateinit btnLoginGoogle.
        bindViews()
        setupActions()
    }

    private fun bindViews() {
        btnLoginGoogle = requiredView(
            TextView::class.java,
            "btnLoginGoogle",
            "buttonLoginGoogle"
        )

        // Tries each id name in order; if none matches, it searches the inflated layout for text
        // containing "register" or "daftar".
        btnRegister =
            optionalView(
                View::class.java,
                "btnRegisterBaru",
                "btnRegister",
                "btnDaftar",
                "buttonRegister",
                "buttonDaftar"
            ) ?: findViewByText("register", "daftar")

        // Without this view, showError and clearError do nothing and failures show no message.
        tvError =
            optionalView(
                TextView::class.java,
                "tvError",
                "tvLoginError",
                "tvErrorMessage"
            )
    }

    private fun setupActions() {
        btnLoginGoogle.setOnClickListener {
            if (isSubmitting) return@setOnClickListener
            prosesLoginGoogle()
        }

        btnRegister?.setOnClickListener {
            if (isSubmitting) return@setOnClickListener

            // This activity is not finished, so Back from registration returns here.
            startActivity(
                Intent(
                    this,
                    Code_register::class.java
                )
            )
        }
    }

    private fun prosesLoginGoogle() {
        clearError()
        // Buttons are disabled before the coroutine starts, closing the window for a second click.
        setSubmitting(true)

        // lifecycleScope cancels this coroutine when the activity is destroyed; the finally block
        // then skips the view reset.
        lifecycleScope.launch {
            try {
                val credentialManager = CredentialManager.create(this@Code_login)
                val context = MutableContextWrapper(this@Code_login)

                // The first request uses the Sign in with Google option; any
                // GetCredentialException it throws is caught just below and triggers a second
                // request with the Google ID option, whose own exceptions reach the outer catch
                // clauses.
                val credentialResponse =
                    try {
                        val signInWithGoogleOption =
                            GetSignInWithGoogleOption.Builder(GOOGLE_WEB_CLIENT_ID)
                                .build()

                        val request =
                            GetCredentialRequest.Builder()
                                .addCredentialOption(signInWithGoogleOption)
                                .build()

                        credentialManager.getCredential(
                            context = context,
                            request = request
                        )
                    } catch (error: GetCredentialException) {
                        // Retry with the plain Google ID option when the Sign in with Google flow fails
                        val googleIdOption =
                            GetGoogleIdOption.Builder()
                                .setServerClientId(GOOGLE_WEB_CLIENT_ID)
                                .setFilterByAuthorizedAccounts(false)
                                .build()

                        val request =
                            GetCredentialRequest.Builder()
                                .addCredentialOption(googleIdOption)
                                .build()

                        credentialManager.getCredential(
                            context = context,
                            request = request
                        )
                    }

                val credential = credentialResponse.credential

                // Only a CustomCredential of the Google ID token type can be parsed by createFrom;
                // anything else becomes an IllegalStateException, which the Throwable branch shows
                // by its message.
                if (
                    credential !is CustomCredential ||
                    credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                ) {
                    throw IllegalStateException(
                        "Credential Google tidak valid."
                    )
                }

                val googleCredential =
                    GoogleIdTokenCredential.createFrom(
                        credential.data
                    )

                // Trimmed so that a whitespace-only token counts as blank below.
                val idToken =
                    googleCredential.idToken
                        .trim()

                if (idToken.isBlank()) {
                    throw IllegalStateException(
                        "Google ID Token kosong."
                    )
                }

                val response =
                    authRepository.loginWithGoogle(idToken)

                // success alone is not enough: both tokens must be non-blank before saving,
                // otherwise the message falls back from message to error to a fixed text.
                if (
                    response.success &&
                    !response.access_token.isNullOrBlank() &&
                    !response.refresh_token.isNullOrBlank()
                ) {
                    session.saveAuthResponse(response)
                    bukaDashboard()
                } else {
                    showError(
                        response.message
                            ?: response.error
                            ?: "Login Google gagal"
                    )
                }
            } catch (error: GetCredentialCancellationException) {
                showError(
                    "Pemilihan akun Google dibatalkan."
                )
            } catch (error: NoCredentialException) {
                showError(
                    "Tidak ada akun Google yang tersedia."
                )
            } catch (error: GetCredentialInterruptedException) {
                showError(
                    "Google Auth terhenti. Silakan coba lagi."
                )
            } catch (error: GetCredentialException) {
                // Catch clauses are tried in order, so this base class comes after its three
                // subclasses; placed first, it would take their cases.
                showError(
                    "Google Auth gagal: ${error.message ?: "kesalahan credential"}"
                )
            } catch (error: HttpException) {
                // Retrofit throws HttpException for a non-2xx response; loginHttpMessage turns its
                // body into text.
                showError(
                    loginHttpMessage(error)
                )
            } catch (error: IOException) {
                // Covers failures before any response arrives; HttpException is a
                // RuntimeException, so it never reaches this branch.
                showError(
                    "Tidak dapat terhubung ke server API"
                )
            } catch (error: Throwable) {
                showError(
                    error.message ?: "Login Google gagal"
                )
            } finally {
                // After a successful login bukaDashboard has already finished the activity, so the
                // buttons are left as they are.
                if (!isFinishing && !isDestroyed) {
                    setSubmitting(false)
                }
            }
        }
    }

    private fun loginHttpMessage(
        error: HttpException
    ): String {
        // The error body is read once and reused for both parses; runCatching turns an unreadable
        // body into an empty string instead of an exception.
        val body =
            runCatching {
                error.response()
                    ?.errorBody()
                    ?.string()
                    .orEmpty()
            }.getOrDefault("")

        // optString gives "" for a missing key, and non-JSON text gives "" through getOrDefault.
        // Example: {"error":"mosque_inactive"} maps to its fixed text, while an empty body on a
        // 500 gives "Login Google gagal (500)".
        val errorCode =
            runCatching {
                JSONObject(body)
                    .optString("error")
            }.getOrDefault("")

        val message =
            runCatching {
                JSONObject(body)
                    .optString("message")
            }.getOrDefault("")

        // A known error code takes priority over the server message; an unknown code uses the
        // message, and a blank message falls back to the HTTP status.
        return when (errorCode) {
            "google_account_not_registered" ->
                "Akun Google belum terdaftar. Silakan daftar terlebih dahulu."

            "google_email_not_verified" ->
                "Email Google belum terverifikasi."

            "mosque_inactive" ->
                "Masjid tidak aktif."

            "account_inactive" ->
                "Akun tidak aktif. Hubungi pemilik masjid."

            "google_token_invalid" ->
                "Akun Google tidak dapat diverifikasi."

            else ->
                if (message.isBlank()) {
                    "Login Google gagal (${error.code()})"
                } else {
                    message
                }
        }
    }

    private fun setSubmitting(
        value: Boolean
    ) {
        // The flag, both enabled states and the label change together, so the buttons never
        // disagree with the flag.
        isSubmitting = value

        btnLoginGoogle.isEnabled = !value
        btnRegister?.isEnabled = !value

        btnLoginGoogle.text =
            if (value) {
                "Memproses..."
            } else {
                "Login dengan Google"
            }
    }

    private fun showError(
        message: String
    ) {
        // Has no effect when the layout has no error view.
        tvError?.apply {
            text = message
            visibility = View.VISIBLE
        }
    }

    private fun clearError() {
        tvError?.apply {
            text = ""
            // GONE also frees the view's layout space, unlike INVISIBLE.
            visibility = View.GONE
        }
    }

    private fun bukaDashboard() {
        val intent =
            Intent(
                this,
                Code_dashboard::class.java
            )

        // CLEAR_TASK with NEW_TASK empties the task, so Back from the dashboard cannot return to
        // login.
        intent.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_NEW_TASK
        )

        startActivity(intent)
        finish()
    }

    // Searches the content view for a TextView whose text contains one of the keywords
    private fun findViewByText(
        vararg keywords: String
    ): View? {
        // android.R.id.content is the frame holding the inflated layout; the search covers only
        // what is under it.
        val root =
            findViewById<View>(
                android.R.id.content
            ) ?: return null

        // Keywords and view text are both lowercased with Locale.ROOT, so matching does not depend
        // on the device locale's case rules.
        val normalizedKeywords =
            keywords.map {
                it.lowercase(Locale.ROOT)
            }

        return findViewByTextRecursive(
            root,
            normalizedKeywords
        )
    }

    private fun findViewByTextRecursive(
        view: View,
        keywords: List<String>
    ): View? {
        // Depth-first in child order, and a TextView is checked before its children; the first
        // match wins. Buttons are TextViews too, and matching is by substring: "Belum punya akun?
        // Daftar" matches "daftar".
        if (view is TextView) {
            val text =
                view.text
                    ?.toString()
                    ?.trim()
                    ?.lowercase(Locale.ROOT)
                    .orEmpty()

            // Blank text is skipped, so an empty label never matches.
            if (
                text.isNotBlank() &&
                keywords.any {
                    text.contains(it)
                }
            ) {
                return view
            }
        }

        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                val found =
                    findViewByTextRecursive(
                        view.getChildAt(index),
                        keywords
                    )

                if (found != null) {
                    return found
                }
            }
        }

        return null
    }

    /**
     * The exception names every id tried, which shows which names the layout lacks.
     */
    private fun <T : View> requiredView(
        type: Class<T>,
        vararg names: String
    ): T {
        return optionalView(
            type,
            *names
        ) ?: throw IllegalStateException(
            "View login tidak ditemukan: ${names.joinToString()}"
        )
    }

    // Resolves the first of the given resource id names that exists and matches the type
    private fun <T : View> optionalView(
        type: Class<T>,
        vararg names: String
    ): T? {
        names.forEach { name ->
            val id =
                resources.getIdentifier(
                    name,
                    "id",
                    packageName
                )

            // getIdentifier returns 0 when no id of that name exists in the package, so that name
            // is skipped.
            if (id == 0) return@forEach

            val view =
                findViewById<View>(id)

            // isInstance is false for null, so an id absent from this layout, or a view of another
            // type, moves on to the next name.
            if (type.isInstance(view)) {
                return type.cast(view)
            }
        }

        return null
    }
}
