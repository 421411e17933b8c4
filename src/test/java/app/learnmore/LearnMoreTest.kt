/*
 * Drives the learn-more screen of PelreLixActivity under Robolectric. start builds the activity
 * and runs it through setup. openLearnMore clicks the main screen's button, waits until the
 * fragment's content container is shown, and then returns the fragment's view binding. The tests
 * check the explanation and player with the default setup, the fallback text with a UK adapter and
 * a current SKY device, and the main screen's manual-connection help.
 */
package app.learnmore

import android.content.res.Resources
import android.view.View
import app.databinding.LearnMoreBinding
import app.sky.adapter.Region
import app.sky.adapter.SkyAdapter
import com.osfunapps.remoteforskyindia.App
import com.osfunapps.remoteforskyindia.R
import com.osfunapps.remoteforskyindia.idleUntil
import com.osfunapps.remoteforskyindia.pelrelix.PelreLixActivity
import com.remote.sky.adapters.smart.input.options.ConnectionOptions
import com.remote.sky.models.Device
import com.remote.sky.models.DeviceType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LearnMoreTest {

    private fun start(): PelreLixActivity = Robolectric.buildActivity(PelreLixActivity::class.java).setup().get()

    // Presses the main screen's learn-more button and returns the shown screen's views.
    private fun openLearnMore(activity: PelreLixActivity): LearnMoreBinding {
        activity.binding.learnMoreButton.performClick()
        idleUntil { activity.learnMore?.getContentContainer()?.isShown == true }
        return (activity.learnMore as LearnMoreFragment).binding!!
    }

    @Test
    fun learnMoreFromTheMainScreenShowsTheRegionsExplanationAndPlayer() {
        val activity = start()
        val screen = openLearnMore(activity)
        assertEquals(activity.getString(R.string.sky_tata_wifi_explanation), screen.topDescription.text.toString())
        val player = screen.ytPlayer
        assertEquals(View.VISIBLE, player.visibility)
        // The width comes from the system display, not from the activity. For a display 1000
        // pixels wide, the expected width is (1000 * 0.9).toInt() = 900.
        assertEquals((Resources.getSystem().displayMetrics.widthPixels * 0.9).toInt(), player.layoutParams.width)
    }

    @Test
    fun withoutAnExplanationLearnMoreNamesTheDeviceAndBackClosesIt() {
        val activity = start()
        activity.adapter = SkyAdapter(Region.UK)
        App.setCurrentDevice(Device(DeviceType.SKY))
        val screen = openLearnMore(activity)
        assertEquals("Make sure your Set-top box and this phone are on the same Wi-Fi network.", screen.topDescription.text.toString())
        assertEquals(View.GONE, screen.ytPlayer.visibility)

        // The current device is reset to null before back is pressed. Back must then detach the
        // screen's view from the window and leave the fragment back stack empty.
        App.setCurrentDevice(null)
        activity.binding.backButton.performClick()
        idleUntil { !screen.root.isAttachedToWindow }
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun theMainScreenShowsTheManualConnectionHelpOfItsRegion() {
        val activity = start()
        assertEquals("Set-top box with Wi-Fi dongle", activity.binding.helpTitle.text.toString())
        assertEquals(activity.getString(R.string.sky_tata_manual_connection), activity.binding.helpText.text.toString())
        assertEquals("Video: https://www.youtube.com/watch?v=dongle-ip", activity.binding.helpVideoLink.text.toString())
        assertEquals("back", activity.binding.backButton.text.toString())
        // The DE and UK adapters must both give the same options (the sky title, the sky
        // manual-connection text and manual-ip), whatever the activity shows.
        for (region in listOf(Region.DE, Region.UK)) {
            assertEquals(ConnectionOptions(R.string.sky, R.string.sky_manual_connection, "manual-ip"), SkyAdapter(region).getConnectionOptions(activity))
        }
    }
}
