package app.learnmore

import android.view.View

/**
 * A screen that hands its content container to the activity showing it.
 */
interface ContentContainerProvider {
    fun getContentContainer(): View?
}
