package smart.connect

/**
 * Marks the statuses in which the adapter can take commands.
 */
interface ReadyState
