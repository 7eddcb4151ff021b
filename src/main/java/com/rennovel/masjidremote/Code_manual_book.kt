/*
 * Shows the manual layout with dark status and navigation bar colours, and closes the screen when
 * the dashboard action is tapped.
 */
package com.rennovel.masjidremote

import android.graphics.Color
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

class Code_manual_book : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_manual_book)

        window.statusBarColor = Color.parseColor("#061321")
        window.navigationBarColor = Color.parseColor("#061321")

        // Calling finish() removes this screen from the back stack rather than starting another
        // activity.
        findViewById<LinearLayout>(R.id.actionDashboard).setOnClickListener { finish() }
    }
}
