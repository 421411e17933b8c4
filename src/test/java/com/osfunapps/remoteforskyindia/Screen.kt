package com.osfunapps.remoteforskyindia

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.robolectric.Shadows.shadowOf

// Runs the main looper, moving its clock on by advanceMs each round, until the condition holds.
fun idleUntil(advanceMs: Long = 0, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(advanceMs))
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "not reached in 20 s" }
        Thread.sleep(10)
    }
}

// Every text view below this view, in layout order.
fun View.textViews(): List<TextView> = when (this) {
    is TextView -> listOf(this)
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).textViews() }
    else -> emptyList()
}

fun View.withText(text: String): TextView = textViews().first { it.text.toString() == text }
