/*
 * Holds the deferred scan jobs, which stay null until a list is assigned.
 */
package search.types.lanscan.inner

import kotlinx.coroutines.Deferred

class ScanResults {
    var jobs: List<Deferred<Unit>>? = null
}
