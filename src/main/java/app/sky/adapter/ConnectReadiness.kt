/*
 * Names three readiness levels a connection can report: sufficient, not ready, or exception.
 */
package app.sky.adapter

enum class ConnectReadiness {
    SUFFICIENT,
    NOT_READY,
    EXCEPTION
}
