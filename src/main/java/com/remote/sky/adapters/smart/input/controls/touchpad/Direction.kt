/*
 * Four compass directions in which touch pad swipes and scrolls are reported.
 */
package com.remote.sky.adapters.smart.input.controls.touchpad

enum class Direction {
    NORTH,
    EAST,
    SOUTH,
    WEST
}
