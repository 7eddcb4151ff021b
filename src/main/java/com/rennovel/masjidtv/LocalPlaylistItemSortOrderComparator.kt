/*
 * Orders local playlist items ascending by sortOrder using compareValues; equal orders compare as
 * zero.
 */
package com.rennovel.masjidtv

class LocalPlaylistItemSortOrderComparator : Comparator<LocalPlaylistItem> {
    override fun compare(a: LocalPlaylistItem, b: LocalPlaylistItem): Int {
        return compareValues(a.sortOrder, b.sortOrder)
    }
}
