package name.raltelio.common

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Where background file and network work runs. */
object BackgroundDispatcher {
    val dispatcher: CoroutineDispatcher = Dispatchers.IO

    /** A scope for fire-and-forget I/O; a failing job does not cancel the others. */
    val ioScope = CoroutineScope(SupervisorJob() + dispatcher)
}
