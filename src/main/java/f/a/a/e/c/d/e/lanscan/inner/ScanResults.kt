package f.a.a.e.c.d.e.lanscan.inner

import r.a.d1

class ScanResults {
    lateinit var devices: List<d1>
}
