/*
 * Runnable that, when run, asks the given activity to refresh its tabs.
 */
package app.pelrelix

import com.osfunapps.remoteforskyindia.pelrelix.PelreLixActivity

class ActivityRunnable(private val activity: PelreLixActivity) : Runnable {
    override fun run() {
        activity.refreshTabs()
    }
}
