/*
 * Chooses the top-level screen from shared session state and shows an update prompt over whichever
 * screen is chosen. The choice is made in a fixed order: a session-restore message, then login
 * when no user is set, then a screen picked by the user's role. The caller owns the MutableState
 * holders. The sign-in and logout actions built here receive those same holders, so their writes
 * trigger recomposition and a new choice of screen. A sync loop is tied to the current user's id
 * and token.
 */
package com.prirozo.supplier

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope

internal class Coins247SupplierAppContent(
    private val notificationRequestId: String?,
    private val onNotificationHandled: () -> Unit,
    private val currentUser: MutableState<AppUser?>,
    private val context: Context,
    private val restoringSession: MutableState<Boolean>,
    private val loginError: MutableState<String?>,
    private val isSigningIn: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val availableUpdate: MutableState<AppUpdate?>,
) {

    @Composable
    fun Content() {
        val user = currentUser.value
        val userId = user?.userId
        val accessToken = user?.accessToken
        // Keying on userId and accessToken cancels the running loop and starts a new one when
        // either changes, such as after a token refresh or a logout. The loop is also started,
        // with a null user, while nobody is signed in.
        LaunchedEffect(userId, accessToken) {
            AppSessionSyncLoop(user, context).run(this)
        }

        when {
            // This check comes first, so the restoring message hides every other screen, even when
            // a user is already set.
            restoringSession.value -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) { Text("Restoring secure session…", color = Color(0xFF5CE1E6)) }
            // After this branch, user is smart-cast to non-null, so the role checks below can read
            // user.role directly.
            user == null -> LoginScreen(
                error = loginError.value,
                busy = isSigningIn.value,
                onSignIn = SignInSubmitAction(
                    scope = scope,
                    isSigningIn = isSigningIn,
                    loginError = loginError,
                    context = context,
                    currentUser = currentUser,
                ),
            )
            // Roles are matched as exact strings. Any other value, including an unexpected or
            // misspelled role, falls through to SupplierApp.
            user.role == "customer" -> CustomerHomeScreen(
                customer = user,
                notificationRequestId = notificationRequestId,
                onNotificationHandled = onNotificationHandled,
                action = CustomerLogoutAction(
                    context = context,
                    currentUser = currentUser,
                    scope = scope,
                ),
            )
            user.role == "master" -> MasterMobileScreen(
                user = user,
                action = MasterLogoutAction(
                    context = context,
                    currentUser = currentUser,
                    scope = scope,
                ),
            )
            else -> SupplierApp(
                user = user,
                notificationRequestId = notificationRequestId,
                onNotificationHandled = onNotificationHandled,
                action = SupplierLogoutAction(
                    context = context,
                    currentUser = currentUser,
                    scope = scope,
                ),
            )
        }
        // Shown regardless of which screen/role is active
        val update = availableUpdate.value
        // The dialog is drawn after the when block, so it appears on top of the chosen screen. It
        // stays on screen for as long as availableUpdate holds a value.
        if (update != null) {
            AlertDialog(
                onDismissRequest = EmptyAction,
                confirmButton = {
                    TextButton(onClick = OpenApkUrlAction(context, update)) {
                        UpdateButtonLabel()
                    }
                },
                title = { UpdateDialogTitle() },
                text = { Text("This app version is no longer supported. Install version ${update.versionName} to continue. ${update.notes}") },
            )
        }
    }
}
