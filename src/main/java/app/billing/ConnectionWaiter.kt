/*
 * Polls the connection flag every 50 ms until connected or the deadline passes, then resumes the
 * continuation if still active.
 */
package app.billing

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay

private suspend fun waitForConnection(
    deadline: Long,
    client: BillingRepository,
    continuation: CancellableContinuation<Unit>,
) {
    while (System.currentTimeMillis() < deadline && !client.isConnected) delay(50)
    if (continuation.isActive) continuation.resume(Unit)
}
