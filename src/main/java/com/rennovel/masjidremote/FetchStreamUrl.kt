/*
 * Starts the stream server and returns the String it yields as the stream URL.
 */
package com.rennovel.masjidremote

internal suspend fun Code_live.fetchStreamUrl(): String {
    return startStreamServer()
}
