/*
 * Callbacks a host exposes for showing ads by placement and type, switching fragments or screens,
 * and enabling or refreshing tabs.
 */
package app.pelrelix

import androidx.fragment.app.Fragment
import app.ads.model.AdType

interface PelreLixListener {
    fun showAdFor(adPlacement: String, adType: AdType)
    fun canShowPopInter(): Boolean
    fun refreshTabs()
    fun showFragment(fragment: Fragment)
    fun openScreen(screen: OnlineScreen)
    fun setTabsEnabled(enable: Boolean)
    fun handleResult(adType: AdType)
}
