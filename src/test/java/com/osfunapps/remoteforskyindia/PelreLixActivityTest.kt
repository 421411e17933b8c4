/*
 * Drives PelreLixActivity under Robolectric through four paths: tab selection, connecting by typed
 * address, connecting to a box picked from the search results, and a connect that fails. Results
 * are read from the view binding, the adapter's status and App.prefs. Clicks and connects finish
 * on the main looper, so each check waits in idleUntil, which pumps the looper until the condition
 * holds or 20 seconds pass. Tests that need a box open a BoxStandIn inside use, so its sockets
 * close even when an assertion throws.
 */
package com.osfunapps.remoteforskyindia

import box.BoxStandIn
import com.osfunapps.remoteforskyindia.pelrelix.PelreLixActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import smart.connect.ConnectStatus

@RunWith(RobolectricTestRunner::class)
class PelreLixActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so the binding and adapter
     * exist before a test touches them.
     */
    private fun start(): PelreLixActivity = Robolectric.buildActivity(PelreLixActivity::class.java).setup().get()

    @Test
    fun startsWithATabPerInputTypeOnTheSavedTab() {
        // Written before the activity is built, so it is read at creation; the next assertions
        // expect the pager to open on index 1.
        App.prefs.putInt("last_tab_idx", 1)
        val activity = start()
        assertEquals(listOf("Remote", "Touch pad"), activity.binding.tabsContainer.textViews().map { it.text.toString() })
        assertEquals(1, activity.binding.viewPager.currentItem)

        activity.binding.tabsContainer.withText("Remote").performClick()
        // The tab click changes the page through the looper, so the test waits rather than reading
        // currentItem at once; the new index 0 is then expected to have been saved back under
        // last_tab_idx.
        idleUntil { activity.binding.viewPager.currentItem == 0 }
        assertEquals(0, App.prefs.getInt("last_tab_idx", -1))
    }

    @Test
    fun connectsToTheBoxAndAKeyReachesIt() {
        BoxStandIn(49160).use { box ->
            val activity = start()
            activity.binding.addressInput.setText("127.0.0.1")
            activity.binding.connectButton.performClick()
            idleUntil { activity.binding.statusText.text.toString() == "Connected" }
            // The saved port equals the number the box was built with, so a later connect can
            // reuse it.
            assertEquals(49160, App.prefs.getInt("sky_last_used_port", -1))

            // The key views exist only after connecting, so the test waits for a "Home" text
            // before clicking it.
            idleUntil { activity.binding.viewPager.textViews().any { it.text.toString() == "Home" } }
            activity.binding.viewPager.withText("Home").performClick()
            // One click reaches the box as two messages, which differ only in their second byte.
            idleUntil { box.received.size == 2 }
            assertArrayEquals(byteArrayOf(4, 1, 0, 0, 0, 0, 0xe0.toByte(), 0x0b), box.received[0])
            assertArrayEquals(byteArrayOf(4, 0, 0, 0, 0, 0, 0xe0.toByte(), 0x0b), box.received[1])
            assertEquals(ConnectStatus.Connected, activity.adapter.status.value)
        }
    }

    @Test
    fun connectsToABoxPickedFromTheFoundList() {
        BoxStandIn(49160).use { box ->
            searchOnLoopback(box)
            val controller = Robolectric.buildActivity(PelreLixActivity::class.java).setup()
            val activity = controller.get()
            activity.binding.searchButton.performClick()
            // All three searches find the box at 127.0.0.1: one row, named by UPnP / Connect SDK over the LAN scan.
            idleUntil { activity.binding.devicesList.textViews().any { it.text.toString() == "Box stand-in (127.0.0.1)" } }
            activity.binding.devicesList.withText("Box stand-in (127.0.0.1)").performClick()
            idleUntil { activity.binding.statusText.text.toString() == "Connected" }
            assertEquals(listOf("Box stand-in (127.0.0.1)"), activity.binding.devicesList.textViews().map { it.text.toString() })
            // Destroyed inside the use block, so the activity stops while the box is still open.
            controller.destroy()
        }
    }

    @Test
    fun noPortAnsweringShowsTheFailure() {
        val activity = start()
        activity.binding.addressInput.setText("127.0.0.1")
        activity.binding.connectButton.performClick()
        idleUntil { activity.adapter.status.value is ConnectStatus.Failed }
        assertEquals("Could not connect to the box", activity.binding.statusText.text.toString())
    }
}
