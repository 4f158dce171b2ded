/*
 * Decodes the you_won_bitmap drawable once, on first access, and returns that same Bitmap
 * afterwards. AppContext.app must already be set.
 */
package com.quabetra.solitaire.helper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.quabetra.solitaire.R

object YouWonBitmap {

    private val lazyBitmap = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        decodeBitmap()
    }

    val bitmap: Bitmap
        get() = lazyBitmap.value

    private fun decodeBitmap() =
        BitmapFactory.decodeResource(AppContext.app.resources, R.drawable.you_won_bitmap)
}
