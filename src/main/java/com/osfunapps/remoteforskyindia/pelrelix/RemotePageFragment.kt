/*
 * Builds the remote page in code: a vertical column with one button per adapter item, and each
 * press launches that item's command in a coroutine.
 */
package com.osfunapps.remoteforskyindia.pelrelix

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.remote.sky.adapters.smart.input.controls.buttons.RemoteButton
import kotlinx.coroutines.launch

/**
 * The remote page: one button per remote button of the adapter; a press sends its command.
 */
class RemotePageFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The fragment must be hosted by PelreLixActivity, or this cast throws ClassCastException.
        val adapter = (requireActivity() as PelreLixActivity).adapter
        val page = LinearLayout(requireContext())
        page.orientation = LinearLayout.VERTICAL
        for (item in adapter.getBackButtons()) {
            // Every item must be a RemoteButton; any other RemoteButtonItem fails this cast.
            val remoteButton = item as RemoteButton
            val button = Button(requireContext())
            button.setText(remoteButton.label)
            // The send runs in the fragment's lifecycleScope, so it is cancelled if the fragment
            // is destroyed first.
            button.setOnClickListener { lifecycleScope.launch { adapter.sendCommand(remoteButton.command) } }
            page.addView(button)
        }
        return page
    }
}
