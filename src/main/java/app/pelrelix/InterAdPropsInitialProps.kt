/*
 * Holds the two name strings for the first-ad minimum and maximum seconds settings.
 */
package app.pelrelix

data class InterAdPropsInitialProps(
    var firstAdForceMinSecsRCName: String,
    var firstAdForceMaxSecsRCName: String
)
