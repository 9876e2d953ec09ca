/*
 * Pairs the device with the API in two steps: issueCode asks for a pairing code, then
 * waitForApproval polls the status of that session. Polling goes on until the session expires or
 * an approval arrives. A paired response is checked by PairingApprovalValidator and, when valid,
 * saved through DeviceSessionStore. The stored session is then returned as
 * PairingOutcome.Approved. Each request reads the base URL from LocalSettings when it is made.
 */
package br.com.peltemex.play.pairing

import br.com.peltemex.play.api.PairingCodeResponse
import br.com.peltemex.play.api.PeltemexApi
import br.com.peltemex.play.storage.DeviceSessionStore
import br.com.peltemex.play.storage.LocalSettings
import br.com.peltemex.play.sync.RetryPolicy
import br.com.peltemex.play.util.DeviceState
import br.com.peltemex.play.util.DeviceStateLog
import java.io.IOException
import kotlinx.coroutines.delay
import org.json.JSONException

class PairingManager(
    private val api: PeltemexApi,
    private val settings: LocalSettings,
    private val sessionStore: DeviceSessionStore,
) {
    /**
     * Request and parse errors from the API are not caught here, so callers must handle them.
     */
    @Throws(IOException::class, JSONException::class)
    fun issueCode(): PairingCodeResponse = api.issuePairingCode(settings.baseUrl)

    /**
     * Has no attempt limit of its own. It returns only on expiry, a rejected approval, a failed
     * save or a successful save; otherwise it keeps polling until the calling coroutine is
     * cancelled.
     */
    suspend fun waitForApproval(
        sessionId: String,
        onWaiting: (code: String) -> Unit,
    ): PairingOutcome {
        // This is only the first interval: after each round, RetryPolicy.pairingDelayMs turns the
        // current interval into the next one.
        var delayMs = 3_000L
        while (true) {
            // A failed request is logged and then handled like an unknown status, so the loop
            // waits and polls again rather than ending.
            runCatching { api.pairingStatus(settings.baseUrl, sessionId) }
                .onFailure { failure ->
                    DeviceStateLog.error("PAIRING STATUS REQUEST = FAIL", failure)
                }
                .getOrNull()
                ?.let { response ->
                    when (response.status) {
                        "waiting" -> {
                            DeviceStateLog.transition(DeviceState.PAIRING)
                            // Runs on every waiting poll, not only when the code changes, and a
                            // null code is passed through orEmpty.
                            onWaiting(response.code.orEmpty())
                        }
                        "paired" -> {
                            // These lines log only whether a token and a screen are present, never
                            // the token value.
                            DeviceStateLog.detail(
                                "PAIRING RESPONSE STRUCTURE = status=paired, token=${
                                    if (response.token.isNullOrBlank()) "NO" else "YES"
                                }, screen=${
                                    if (response.screen == null) "NO" else "YES"
                                }",
                            )
                            DeviceStateLog.detail(
                                "TOKEN RECEIVED = ${
                                    if (response.token.isNullOrBlank()) "NO" else "YES"
                                }",
                            )
                            DeviceStateLog.detail("SCREEN ID = ${response.screen?.id ?: "-"}")

                            // An invalid approval ends polling at once instead of being retried.
                            when (val validation = PairingApprovalValidator.validate(response)) {
                                is PairingValidation.Invalid -> {
                                    DeviceStateLog.error(
                                        "PAIRING_RESPONSE_INVALID = ${validation.reason}",
                                    )
                                    return PairingOutcome.InvalidResponse(validation.reason)
                                }

                                is PairingValidation.Valid -> {
                                    DeviceStateLog.detail("PAIRING SESSION STORAGE = START")
                                    val approved = validation.pairing
                                    val saved = sessionStore.save(
                                        token = approved.token,
                                        screenId = approved.screenId,
                                        screenName = approved.screenName,
                                    )
                                    // If the save fails, polling ends with the store's exception,
                                    // or with an IllegalStateException when the result carries no
                                    // exception.
                                    val session = saved.getOrNull()
                                    if (session == null) {
                                        DeviceStateLog.detail("TOKEN SAVE = FAIL")
                                        return PairingOutcome.StorageFailure(
                                            saved.exceptionOrNull() ?: IllegalStateException(
                                                "Unknown token storage failure",
                                            ),
                                        )
                                    }
                                    DeviceStateLog.detail("TOKEN SAVE = SUCCESS")
                                    DeviceStateLog.transition(DeviceState.PAIRING_SUCCESS)
                                    return PairingOutcome.Approved(session)
                                }
                            }
                        }
                        "expired" -> return PairingOutcome.Expired
                    }
                }
            // Statuses other than waiting, paired and expired also fall through to here, so
            // unknown statuses keep polling.
            delay(delayMs)
            delayMs = RetryPolicy.pairingDelayMs(delayMs)
        }
    }
}
