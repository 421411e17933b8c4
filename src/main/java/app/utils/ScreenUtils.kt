package app.utils

import android.content.res.Resources

object ScreenUtils {
    // Width of the display in pixels.
    fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels
}
