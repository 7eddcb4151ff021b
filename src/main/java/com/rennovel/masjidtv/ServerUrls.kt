package com.rennovel.masjidtv

/**
 * Points an outside server's URL at another host. The system property "masjid.server.<host>"
 * (e.g. masjid.server.remote-host.example=http://127.0.0.1:8780) replaces the scheme and host;
 * without it the URL stays as written.
 */
object ServerUrls {
    fun of(url: String): String {
        val start = url.indexOf("://") + 3
        val end = url.indexOf('/', start).let { if (it < 0) url.length else it }
        val override = System.getProperty("masjid.server." + url.substring(start, end)) ?: return url
        return override.trimEnd('/') + url.substring(end)
    }
}
