/*
 * Builds the sun-ray background drawable on first access and reuses that single instance
 * afterwards. The synchronized lazy means concurrent first reads decode the bitmap only once.
 */
package com.quabetra.solitaire.helper

import android.graphics.BitmapFactory
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import com.quabetra.solitaire.R

object SunRayBackground {

    private val lazyDrawable: Lazy<BitmapDrawable> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        createDrawable()
    }

    val drawable: BitmapDrawable
        get() = lazyDrawable.value

    private fun createDrawable(): BitmapDrawable {
        val res = AppContext.app.resources
        // Needs AppContext.app to be set already.
        val bitmap = BitmapFactory.decodeResource(res, R.drawable.sun_rays_bg)!!
        return BitmapDrawable(res!!, bitmap).apply {
            setTileModeXY(Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
    }
}
