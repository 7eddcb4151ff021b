package com.rennovel.masjidremote

import java.net.NetworkInterface

// Orders interfaces so that Wi-Fi comes first, then Ethernet, then everything else.
class RemoteLanInterfaceComparator : Comparator<NetworkInterface> {
    override fun compare(first: NetworkInterface, second: NetworkInterface): Int {
        fun score(name: String): Int = when {
            name.contains("wlan") || name.contains("wifi") -> 3
            name.contains("eth") || name.contains("en") -> 2
            else -> 1
        }
        // Second is compared against first so higher scores sort first; names are lowercased so
        // matching ignores case.
        return score(second.name.lowercase()).compareTo(score(first.name.lowercase()))
    }
}
