// Stand-in for InMobi's C9 (not served here): the coroutine scope I1 launches its refreshes in.
package com.inmobi.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object C9 {
    val c = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}
