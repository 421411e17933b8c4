/*
 * Builds the learn-more screen and keeps its binding so the host activity can reach the content
 * container. The host activity must implement LearnMoreParentCallback. On view creation the
 * fragment registers itself with that activity and asks it for a LearnMoreSmartBundle. With a
 * bundle it shows the bundle's explanation and, when a video id is present, sizes and reveals an
 * embedded YouTube player that cues that video once ready. Without a bundle it hides the player
 * and shows a generic explanation naming the current device type.
 */
package app.learnmore

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import app.databinding.LearnMoreBinding
import app.utils.ScreenUtils
import com.osfunapps.remoteforskyindia.App
import com.osfunapps.remoteforskyindia.R

class LearnMoreFragment : Fragment(), ContentContainerProvider {
    /**
     * Set in onCreateView and cleared in onDestroy; getContentContainer returns null whenever this
     * is null.
     */
    var binding: LearnMoreBinding? = null
    override fun getContentContainer(): View? {
        return binding?.contentContainer
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_learn_more_smart, container, false)
        val binding = LearnMoreBinding.bind(view)
        this.binding = binding
        (requireActivity() as LearnMoreParentCallback).registerLearnMore(this)

        // setting up ui
        val learnMoreBundle = (requireActivity() as LearnMoreParentCallback).getLearnMoreBundle()
        if (learnMoreBundle != null) {
            binding.topDescription.setText(getString(learnMoreBundle.explanation))
            if (learnMoreBundle.youtubeVideoId != null) {
                val ytPlayer = binding.ytPlayer
                ytPlayer.setVisibility(View.VISIBLE)
                val appWidth = ScreenUtils.getScreenWidth()
                // The player is 90% of the screen width and 65% of that tall; for a 1080 px wide
                // screen that is 972 by 631 px.
                val width = (appWidth * 0.9).toInt()
                val height = (width * 0.65f).toInt()
                val params = LinearLayoutCompat.LayoutParams(width, height)
                params.topMargin = resources.getDimensionPixelSize(R.dimen.learn_more_yt_top_margin)
                params.gravity = Gravity.CENTER
                ytPlayer.setLayoutParams(params)
                // Ties the player to the view lifecycle rather than the fragment's, so it follows
                // the view's lifecycle events.
                viewLifecycleOwner.lifecycle.addObserver(ytPlayer)
                ytPlayer.addYouTubePlayerListener(CueVideoAction(learnMoreBundle.youtubeVideoId!!))
            } else {
                binding.ytPlayer.isVisible = false
            }
        } else {
            // Falls back to the generic device string when there is no current device or it has no
            // device type.
            val tvName = App.getCurrentDevice()?.deviceType?.getLocalName() ?: R.string.device
            binding.ytPlayer.setVisibility(View.GONE)
            binding.topDescription.setText(getString(R.string.generic_smart_explanation, getString(tvName)))
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        binding = null
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
    }
}
