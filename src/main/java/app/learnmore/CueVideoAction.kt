package app.learnmore

import f.b.a.a.b.f_2
import f.b.a.a.b.h.a

/**
 * Carries one video id, fixed at construction, into the player callback.
 */
class CueVideoAction(private val videoId: String) : a() {
    override fun h(youTubePlayer: f_2) {
        youTubePlayer.f(videoId, 0f)
    }
}
