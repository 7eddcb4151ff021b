/*
 * Shows the donation screen with the app's dark system bars; its only action finishes the activity
 * and returns to the screen that opened it.
 */
package com.rennovel.masjidremote

import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.rennovel.masjidremote.databinding.LayoutDonationBinding

class Code_donation : AppCompatActivity() {
    private lateinit var binding: LayoutDonationBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutDonationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Both system bars get the same dark color that the other screens in this app set.
        window.statusBarColor = Color.parseColor("#061321")
        window.navigationBarColor = Color.parseColor("#061321")

        binding.actionDashboard.setOnClickListener { finish() }
    }
}
