/*
 * Inflates activity_pelre_lix and finds the twelve views under its root once, handing them out as
 * typed properties; root is the view the activity shows. The constructor is private, so inflate is
 * the only way to get a binding.
 */
package com.osfunapps.remoteforskyindia.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.osfunapps.remoteforskyindia.R

/**
 * The views of activity_pelre_lix (written by hand: this build has no view-binding generator).
 */
class ActivityPelreLixBinding private constructor(
    val root: LinearLayout,
    val addressInput: EditText,
    val connectButton: Button,
    val helpTitle: TextView,
    val helpText: TextView,
    val helpVideoLink: TextView,
    val learnMoreButton: Button,
    val backButton: Button,
    val statusText: TextView,
    val viewPager: ViewPager2,
    val tabsContainer: LinearLayout,
    val searchButton: Button,
    val devicesList: LinearLayout
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityPelreLixBinding {
            // The layout is inflated with no parent and not attached, so the root's own layout_
            // attributes are not turned into layout params here. The cast fails if the layout's
            // root isn't a LinearLayout.
            val root = inflater.inflate(R.layout.activity_pelre_lix, null, false) as LinearLayout
            // Each lookup's type comes from its constructor parameter. The !! makes a missing id
            // fail here with a NullPointerException.
            return ActivityPelreLixBinding(
                root,
                root.findViewById(R.id.addressInput)!!,
                root.findViewById(R.id.connectButton)!!,
                root.findViewById(R.id.helpTitle)!!,
                root.findViewById(R.id.helpText)!!,
                root.findViewById(R.id.helpVideoLink)!!,
                root.findViewById(R.id.learnMoreButton)!!,
                root.findViewById(R.id.backButton)!!,
                root.findViewById(R.id.statusText)!!,
                root.findViewById(R.id.viewPager)!!,
                root.findViewById(R.id.tabsContainer)!!,
                root.findViewById(R.id.searchButton)!!,
                root.findViewById(R.id.devicesList)!!
            )
        }
    }
}
