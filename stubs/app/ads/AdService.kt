// Stand-in for the ad service: it loads no ads, so it never shows one and reports each request as done at once.
package app.ads

import app.ads.model.AdType

object AdService {

    private val loadedAd: AdType? = null

    fun canShow(isLegal: () -> Boolean): Boolean {
        return isLegal() && loadedAd != null
    }

    fun show(adPlacement: String, adType: AdType, onResult: (AdType) -> Unit) {
        onResult(adType)
    }
}
