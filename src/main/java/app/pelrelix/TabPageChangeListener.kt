package app.pelrelix

import androidx.viewpager2.widget.ViewPager2
import com.osfunapps.remoteforskyindia.App
import com.osfunapps.remoteforskyindia.pelrelix.PelreLixActivity

class TabPageChangeListener(private val activity: PelreLixActivity) :
    ViewPager2.OnPageChangeCallback() {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        val pref = App.getPrefs()
        // Written on every selection, so the key always holds the most recently selected page
        // index.
        pref.putInt("last_tab_idx", position)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }
}
