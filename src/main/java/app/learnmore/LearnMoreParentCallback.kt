package app.learnmore

/**
 * The activity a LearnMoreFragment is shown in: it learns of the fragment and gives it the bundle to show.
 */
interface LearnMoreParentCallback {
    fun registerLearnMore(provider: ContentContainerProvider)

    // Null when the current adapter has no explanation of its own.
    fun getLearnMoreBundle(): LearnMoreSmartBundle?
}
