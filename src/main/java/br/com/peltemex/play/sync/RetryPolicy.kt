/*
 * Pairing delay starts at 3000 ms, grows 1000 ms per call, capped at 10000.
 */
package br.com.peltemex.play.sync

object RetryPolicy {
    fun pairingDelayMs(previousDelayMs: Long): Long =
        if (previousDelayMs <= 0L) 3_000L else (previousDelayMs + 1_000L).coerceAtMost(10_000L)
}
