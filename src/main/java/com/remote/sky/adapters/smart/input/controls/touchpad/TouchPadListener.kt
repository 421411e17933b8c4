/*
 * Three suspending gesture callbacks: navigate with a direction, tap with a button id, and scroll
 * with both.
 */
package com.remote.sky.adapters.smart.input.controls.touchpad

import android.content.Context

/**
 * Gestures on the touch pad page.
 */
interface TouchPadListener {
    suspend fun onTouchPadSurfaceViewNavigate(context: Context, direction: Direction)
    suspend fun onTouchPadSurfaceViewTap(context: Context, button: Int)
    suspend fun onTouchPadSurfaceViewScroll(context: Context, button: Int, direction: Direction)
}
