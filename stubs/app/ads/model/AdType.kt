// Stand-in for the ad service's ad kinds.
package app.ads.model

enum class AdType {
    INTERSTITIAL
}
