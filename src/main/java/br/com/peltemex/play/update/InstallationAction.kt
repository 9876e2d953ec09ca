/*
 * Sealed pair of cases, each carrying an Intent, for either installing or a required permission,
 * so a when over them can be exhaustive.
 */
package br.com.peltemex.play.update

import android.content.Intent

sealed interface InstallationAction {
    data class Install(val intent: Intent) : InstallationAction
    data class PermissionRequired(val intent: Intent) : InstallationAction
}
