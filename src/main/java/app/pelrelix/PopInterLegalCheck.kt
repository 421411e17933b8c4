/*
 * Function object that returns the activity's isPopInterLegal result each time it is invoked.
 */
package app.pelrelix

import com.osfunapps.remoteforskyindia.pelrelix.PelreLixActivity

class PopInterLegalCheck(
        private val activity: PelreLixActivity
) : () -> Boolean {
    override fun invoke(): Boolean {
        return activity.isPopInterLegal()
    }
}
