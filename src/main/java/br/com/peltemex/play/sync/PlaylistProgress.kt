/*
 * Combines finished items and the current item's percent into one overall playlist percentage.
 */
package br.com.peltemex.play.sync

object PlaylistProgress {
    fun overallPercent(
        completedItems: Int,
        currentItemPercent: Int?,
        totalItems: Int,
    ): Int {
        if (totalItems <= 0) return 100
        val completed = completedItems.coerceIn(0, totalItems)
        val activePercent = currentItemPercent?.coerceIn(0, 100) ?: 0
        // Example: 2 of 4 items done and the current item at 50 gives (200 + 50) / 4 = 62, because
        // integer division truncates.
        return (((completed * 100L) + activePercent) / totalItems)
            .coerceIn(0, 100)
            .toInt()
    }
}
