/*
 * Shows a bitmap in the thumbnail view; a null bitmap leaves the current image unchanged.
 */
package com.rennovel.masjidremote

import android.graphics.Bitmap
import android.widget.ImageView

internal fun setThumbnail(bmp: Bitmap?, thumb: ImageView) {
    if (bmp != null) thumb.setImageBitmap(bmp)
}
