/*
 * Routes the app at launch: it asks SessionManager whether a login is stored, then starts
 * Code_dashboard if so and Code_login otherwise.
 */
package com.rennovel.masjidremote

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.rennovel.masjidremote.data.session.SessionManager

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sessionManager = SessionManager(this)
        val targetActivity = if (sessionManager.isLoggedIn()) {
            Code_dashboard::class.java
        } else {
            Code_login::class.java
        }

        startActivity(Intent(this, targetActivity))
        // Finishing removes this screenless routing activity from the back stack, so Back does not
        // return to it.
        finish()
    }
}
