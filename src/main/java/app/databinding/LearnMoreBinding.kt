/*
 * Takes a view the caller has already inflated and finds its content container, top description
 * and YouTube player once, so callers reach them as typed properties.
 */
package app.databinding

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.osfunapps.remoteforskyindia.R
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

/**
 * The views of fragment_learn_more_smart (written by hand: this build has no view-binding generator).
 */
class LearnMoreBinding private constructor(
    val root: View,
    val contentContainer: LinearLayoutCompat,
    val topDescription: TextView,
    val ytPlayer: YouTubePlayerView
) {
    companion object {
        /**
         * If the view lacks any of the three ids, bind fails at once with a NullPointerException
         * rather than on later use.
         */
        fun bind(view: View): LearnMoreBinding {
            return LearnMoreBinding(
                view,
                view.findViewById(R.id.contentContainer)!!,
                view.findViewById(R.id.topDescription)!!,
                view.findViewById(R.id.ytPlayer)!!
            )
        }
    }
}
