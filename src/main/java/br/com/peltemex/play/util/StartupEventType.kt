package br.com.peltemex.play.util

/**
 * What start-up diagnostics record about getting the screen to play.
 */
enum class StartupEventType {
    /**
     * Stored by name, so renaming a constant makes its saved events unreadable and skipped.
     */
    CACHE_READY,
    PLAYBACK_STARTED,
    PLAYBACK_FAILED,
    STARTUP_BLOCKED,
}
