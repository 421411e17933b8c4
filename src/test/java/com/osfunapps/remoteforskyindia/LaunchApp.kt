package com.osfunapps.remoteforskyindia

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import app.learnmore.LearnMoreFragment
import box.BoxStandIn
import com.osfunapps.remoteforskyindia.pelrelix.PelreLixActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import smart.connect.ConnectStatus

/**
 * Starts the app (not part of the test run; README: mvn -B test -Dtest=LaunchApp): the box
 * stand-in on 127.0.0.1, the manifest's launcher activity, a search that finds the box, a connect
 * to it from the found list and a few keys. Prints the screen's texts and what the box received,
 * saves target/main-screen.png, then opens the learn-more screen and prints its texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class LaunchApp {

    @Test
    fun run() {
        BoxStandIn(49160).use { box ->
            searchOnLoopback(box)
            val app = RuntimeEnvironment.getApplication()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(intent.component!!.className) as Class<PelreLixActivity>
            val controller = Robolectric.buildActivity(activityClass, intent).setup()
            val activity = controller.get()
            val screen = activity.window.decorView

            // The three searches find the box at 127.0.0.1: one row, named from its UPnP description.
            activity.binding.searchButton.performClick()
            idleUntil { activity.binding.devicesList.textViews().any { it.text.startsWith("Box stand-in") } }
            println("Found: " + activity.binding.devicesList.textViews().joinToString { it.text })
            activity.binding.devicesList.withText("Box stand-in (127.0.0.1)").performClick()
            idleUntil { activity.adapter.status.value !in listOf(ConnectStatus.Idle, ConnectStatus.Waiting) }
            // Each key is two messages; the next press waits for them, and a moment more, since a key
            // sent in the same millisecond as the last one is refused.
            for (label in listOf("Home", "Menu", "Volume up", "Touch pad", "select")) {
                idleUntil { screen.textViews().any { it.text.toString() == label } }
                val expected = box.received.size + if (label == "Touch pad") 0 else 2
                Thread.sleep(5)
                screen.withText(label).performClick()
                idleUntil { box.received.size == expected }
            }
            Thread.sleep(5)
            swipeRight(activity)
            idleUntil { box.received.size == 10 }

            println("Screen:")
            screen.textViews().forEach { println("  [${it.javaClass.simpleName}] ${it.text}") }
            println("Pressed Home, Menu, Volume up, then on the touch pad select and a swipe to the right.")
            println("Box received ${box.received.size} key messages:")
            box.received.forEach { message -> println("  " + message.joinToString(" ") { "%02x".format(it) }) }

            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/main-screen.png")

            activity.binding.learnMoreButton.performClick()
            idleUntil { activity.learnMore?.getContentContainer()?.isShown == true }
            println("Learn more screen:")
            activity.learnMore!!.getContentContainer()!!.textViews().forEach { println("  ${it.text}") }
            val player = (activity.learnMore as LearnMoreFragment).binding!!.ytPlayer
            println("  [player] ${if (player.isShown) "shown" else "hidden"}, video id: ${activity.getLearnMoreBundle()?.youtubeVideoId}")
            controller.destroy()
        }
    }

    // A quick left-to-right swipe over the touch pad (the page's last view).
    private fun swipeRight(activity: PelreLixActivity) {
        val page = activity.binding.viewPager.textViews().first { it.text.toString() == "select" }.parent.parent as ViewGroup
        val pad = page.getChildAt(page.childCount - 1)
        val start = SystemClock.uptimeMillis()
        val y = pad.height / 2f
        for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex()) {
            pad.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10L, action, 50f + i * 100f, y, 0))
        }
    }
}
