/*
 * Orders player media items ascending by sortOrder; being internal, it is visible only within its
 * module.
 */
package com.rennovel.masjidtv

internal class PlayerMediaItemSortOrderComparator : Comparator<PlayerMediaItem> {
    override fun compare(a: PlayerMediaItem, b: PlayerMediaItem): Int {
        return compareValues(a.sortOrder, b.sortOrder)
    }
}
