/*
 * Page-change callback for a ViewPager2 that saves the selected page index to the app preferences
 * under last_tab_idx. Its scroll callbacks do nothing.
 */
package app.pelrelix

import androidx.viewpager2.widget.ViewPager2
import com.osfunapps.remoteforskyindia.App
import com.osfunapps.remoteforskyindia.pelrelix.PelreLixActivity

class TabPageChangeListener(private val activity: PelreLixActivity) :
    ViewPager2.OnPageChangeCallback() {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        // Written on each selection, so the preference holds the most recently selected index.
        App.getPrefs().putInt("last_tab_idx", position)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }
}
