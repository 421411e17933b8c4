package f.a.a.e.c.d.e.lanscan.inner

import kotlinx.coroutines.Deferred

class ScanResults {
    var devices: List<Deferred<Unit>>? = null
}
