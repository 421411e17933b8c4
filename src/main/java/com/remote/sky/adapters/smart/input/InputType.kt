package com.remote.sky.adapters.smart.input

/**
 * The kinds of input page an adapter can offer; the main screen shows one tab per supported type.
 */
enum class InputType {
    REMOTE,
    TOUCH_PAD
}
