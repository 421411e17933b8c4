/*
 * Runnable that records the tabs container's measured height on the activity and uses it as the
 * view's top padding, keeping the other three paddings.
 */
package app.pelrelix

import android.view.View
import com.osfunapps.remoteforskyindia.pelrelix.PelreLixActivity

class TabsPaddingRunnable(private val activity: PelreLixActivity, private val view: View) : Runnable {
    override fun run() {
        // Needs a finished layout pass, because measuredHeight stays 0 until the container is
        // measured.
        activity.tabsHeight = activity.binding.tabsContainer.measuredHeight
        view.setPadding(view.paddingLeft, activity.tabsHeight as Int, view.paddingRight, view.paddingBottom)
    }
}
