/*
 * Serializable pair of an explanation string resource and an optional YouTube video id.
 */
package app.learnmore

import androidx.annotation.StringRes
import java.io.Serializable

data class LearnMoreSmartBundle(
    @StringRes var explanation: Int,
    var youtubeVideoId: String?
) : Serializable
