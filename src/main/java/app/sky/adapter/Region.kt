/*
 * Declares three fixed region constants, DE, UK and TATA, as an enum.
 */
package app.sky.adapter

enum class Region {
    DE,
    UK,
    TATA
}
