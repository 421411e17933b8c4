package app.pelrelix

import com.remote.sky.adapters.smart.input.InputType

/**
 * The pages of the main screen, by the input type each one shows.
 */
enum class OnlineScreen(val inputType: InputType) {
    REMOTE(InputType.REMOTE),
    TOUCH_PAD(InputType.TOUCH_PAD)
}
