/*
 * Builds the touch pad page in code: a row of select buttons, one grey strip per volume button,
 * and a pad that fills the remaining height. The strips and the pad use swipes, which turns a
 * GestureDetector's flings into one of four directions and its single taps into a callback. Each
 * resulting adapter call is launched through send as a coroutine.
 */
package com.osfunapps.remoteforskyindia.pelrelix

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.remote.sky.adapters.smart.input.controls.touchpad.Direction
import kotlin.math.abs
import kotlinx.coroutines.launch

/**
 * The touch pad page: the select buttons, a volume strip per volume button (swipe up or down on
 * it) and the pad (swipe to navigate, tap for the first select button).
 */
class TouchPadPageFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val adapter = (requireActivity() as PelreLixActivity).adapter
        val page = LinearLayout(context)
        page.orientation = LinearLayout.VERTICAL
        val selectRow = LinearLayout(context)
        for (selectButton in adapter.getSelectButtons()) {
            val button = Button(context)
            button.setText(selectButton.label)
            // Each select button taps with its own id; the pad below reuses only the first
            // button's id.
            button.setOnClickListener { send { adapter.onTouchPadSurfaceViewTap(context, selectButton.id) } }
            selectRow.addView(button)
        }
        page.addView(selectRow)
        for (volumeButton in adapter.getVolumeButtons()) {
            val strip = TextView(context)
            strip.setText(volumeButton.label)
            strip.gravity = Gravity.CENTER
            strip.setBackgroundColor(Color.LTGRAY)
            // A fling on a strip scrolls with that strip's volume button id. Strips pass no tap
            // handler, so a tap on a strip does nothing.
            strip.setOnTouchListener(swipes(context, { direction ->
                send { adapter.onTouchPadSurfaceViewScroll(context, volumeButton.id, direction) }
            }))
            page.addView(strip, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120))
        }
        val pad = View(context)
        pad.setBackgroundColor(Color.DKGRAY)
        // first() throws NoSuchElementException when the adapter has no select buttons, so this
        // page needs at least one.
        val tapId = adapter.getSelectButtons().first().id
        pad.setOnTouchListener(swipes(context, { direction ->
            send { adapter.onTouchPadSurfaceViewNavigate(context, direction) }
        }, { send { adapter.onTouchPadSurfaceViewTap(context, tapId) } }))
        // A height of 0 with weight 1 gives the pad all the vertical space that the row and the
        // strips leave.
        page.addView(pad, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        return page
    }

    /**
     * The handlers are suspend functions, so each gesture starts its own coroutine in
     * lifecycleScope.
     */
    private fun send(action: suspend () -> Unit) {
        lifecycleScope.launch { action() }
    }

    private fun swipes(context: Context, onSwipe: (Direction) -> Unit, onTap: () -> Unit = {}): View.OnTouchListener {
        val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // Claiming the down event makes the detector report ACTION_DOWN as handled, so the
            // view keeps receiving the gesture; returning false would hide every later fling and
            // tap.
            override fun onDown(e: MotionEvent): Boolean = true

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                onTap()
                return true
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                onSwipe(
                    if (abs(velocityX) > abs(velocityY)) {
                        if (velocityX > 0) Direction.EAST else Direction.WEST
                    } else {
                        if (velocityY > 0) Direction.SOUTH else Direction.NORTH
                    }
                )
                return true
            }
        })
        return View.OnTouchListener { _, event -> detector.onTouchEvent(event) }
    }
}
