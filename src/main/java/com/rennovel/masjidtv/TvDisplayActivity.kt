package com.rennovel.masjidtv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.text.BasicText

// The TV display. For now it only shows a placeholder until the display is wired in.
class TvDisplayActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            BasicText("TV Display Masjid")
        }
    }
}
