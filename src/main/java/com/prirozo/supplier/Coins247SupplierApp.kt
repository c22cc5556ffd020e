/*
 * Drives the app's top level. A one-time startup effect first asks for a required update, then
 * restores a saved session, and only then clears restoringSession, so the content can tell a start
 * still in progress from a signed-out one. All top-level state lives in remembered MutableState
 * holders that are handed to Coins247SupplierAppContent. restoreSession refreshes the saved token
 * and checks the profile and the device binding, then either rebuilds an AppUser or wipes the
 * saved session. logout undoes a sign-in from the signed-in side.
 */
package com.prirozo.supplier

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The app: checks for a required update, restores a saved session, then shows the login screen or
 * the signed-in role's screen.
 */
@Composable
fun Coins247SupplierApp(initialRequestId: String?, onInitialRequestHandled: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val currentUser = remember { mutableStateOf<AppUser?>(null) }
    // Starts true and is cleared only after restoreSession returns, so the first frames never look
    // like a signed-out start.
    val restoringSession = remember { mutableStateOf(true) }
    val loginError = remember { mutableStateOf<String?>(null) }
    val isSigningIn = remember { mutableStateOf(false) }
    val availableUpdate = remember { mutableStateOf<AppUpdate?>(null) }
    // Keyed on Unit, so this runs once while the composable stays in composition. The update check
    // and the restore run one after the other in this coroutine. A failed update check is dropped
    // and leaves availableUpdate null, so the app still opens.
    LaunchedEffect(Unit) {
        loadRequiredUpdate().onSuccess { availableUpdate.value = it }
        currentUser.value = restoreSession(context)
        restoringSession.value = false
    }
    MaterialTheme(colorScheme = darkColorScheme()) {
        // A new content holder is built on every recomposition. The state survives because every
        // argument is a remembered holder, the context or the scope.
        Coins247SupplierAppContent(
            initialRequestId, onInitialRequestHandled, currentUser, context, restoringSession, loginError, isSigningIn,
            scope, availableUpdate,
        ).Content()
    }
}

/**
 * Signs in again with the saved refresh token. A session whose profile is gone, or whose device is
 * no longer bound to the user, is cleared instead.
 */
internal suspend fun restoreSession(context: Context): AppUser? {
    // With no saved refresh token there is nothing to restore, and nothing saved is touched.
    val refreshToken = savedRefreshToken(context) ?: return null
    // Any refresh failure becomes null here, and so leads to the saved session being cleared
    // below.
    val session = SupabaseAuth.refresh(refreshToken).getOrNull()
    val profile = session?.let { SupabaseLive.loadProfile(it.accessToken, it.userId).getOrNull() }
    // Computed even when the refresh failed. It is needed both for the binding check and for the
    // rebuilt user.
    val deviceId = FirebaseNotifications.deviceIdentity(context).id
    // Sign-in registers only customers' and suppliers' devices, so only theirs must still be bound.
    if (session == null || profile == null || (profile.role != "master" &&
            !loadDeviceBindingResult(session.userId, deviceId, session.accessToken).getOrDefault(false))
    ) {
        // Also reached when the binding lookup itself fails, because getOrDefault(false) treats
        // that as unbound. Clearing means the next launch starts at the login screen instead of
        // retrying the same token.
        clearSavedSession(context)
        return null
    }
    // Stores the refresh token that the refresh returned, replacing the one read above.
    saveRefreshToken(context, session.refreshToken)
    // The restored user carries an empty password, because none is entered on this path. The role
    // is lowercased. The name falls back to the text before '@' in the email, and then to
    // "Customer" when that text is blank too.
    return AppUser(
        session.userId, session.email, "", profile.role.lowercase(),
        profile.displayName.ifBlank { session.email.substringBefore('@').ifBlank { "Customer" } }, profile.coinRate,
        profile.balanceCoins, session.accessToken, deviceId, session.issuedAtEpochSeconds,
    )
}

/** Unregisters this device, forgets the saved session and returns to the login screen. */
internal fun logout(context: Context, currentUser: MutableState<AppUser?>, scope: CoroutineScope) {
    // Returns at once when nobody is signed in, so a second logout tap does nothing.
    val user = currentUser.value ?: return
    // The saved session is cleared and the UI switched before any network call, so the user leaves
    // the signed-in screen even if unregistering is slow or fails.
    clearSavedSession(context)
    currentUser.value = null
    // Uses the captured user because currentUser is already null by now. It runs in the caller's
    // scope, and its result is not checked.
    scope.launch { FirebaseNotifications.unregisterCurrentDevice(context, user.accessToken, user.userId) }
}

@Composable
internal fun LoginScreen(error: String?, busy: Boolean, onSignIn: (String, String) -> Unit) {
    // Field values live only in this composable's remember. They are passed to onSignIn exactly as
    // typed, with no trimming.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0E141D)).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text("Coins247", color = Color(0xFF5CE1E6), fontSize = 28.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            label = { Text("Email") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        // A blank message counts as no error, so either null or an empty string hides it.
        if (!error.isNullOrBlank()) Text(error, color = Color(0xFFFF6B6B))
        // Disabled while a sign-in runs. It is also disabled until the email has non-blank text
        // and the password is non-empty, so a password of spaces is accepted but a blank email is
        // not.
        Button(
            onClick = { onSignIn(email.value, password.value) },
            enabled = !busy && email.value.isNotBlank() && password.value.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (busy) "Signing in…" else "Sign in") }
    }
}

/** A role screen's top line: the user's name and the logout button. */
@Composable
internal fun RoleHeader(name: String, onLogout: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the name the leftover width, which keeps the logout button at the right
        // edge.
        Text(name, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        TextButton(onClick = onLogout) { Text("Logout", color = Color(0xFF5CE1E6)) }
    }
}

@Composable
internal fun UpdateButtonLabel() = Text("Update")

@Composable
internal fun UpdateDialogTitle() = Text("Update required")
