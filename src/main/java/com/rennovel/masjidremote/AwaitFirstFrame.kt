/*
 * Passes a fixed timeout of 5000 to waitForFirstFrame and returns its Boolean result.
 */
package com.rennovel.masjidremote

internal fun Code_live.awaitFirstFrame(): Boolean {
    return waitForFirstFrame(5000L)
}
