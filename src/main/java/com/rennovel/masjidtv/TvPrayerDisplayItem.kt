/*
 * Plain value holding a key, a label and a time, all kept as unparsed strings.
 */
package com.rennovel.masjidtv

data class TvPrayerDisplayItem(
    val key: String,
    val label: String,
    val time: String
)
