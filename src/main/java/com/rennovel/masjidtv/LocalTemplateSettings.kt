/*
 * Holds the selected template, defaulting to "1", a version starting at zero, and an update
 * timestamp.
 */
package com.rennovel.masjidtv

data class LocalTemplateSettings(
    val selectedTemplate: String = "1",
    val templateVersion: Long = 0L,
    val updatedAtMs: Long = System.currentTimeMillis(),
)
