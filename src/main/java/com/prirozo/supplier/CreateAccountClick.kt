/*
 * Validates the account-creation form and, once every field passes, creates the account in a
 * coroutine and refreshes the overview counters. The checks run in a fixed order, and the first
 * one that fails writes its message to createResult and stops. A successful creation shows the
 * returned message, clears the email, alias and password fields, and reloads the customer,
 * supplier and open-request counts. The type and rate fields are left as they were. The busy flag
 * is set while the request is running.
 */
package com.prirozo.supplier

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Used as a plain click callback; invoking it reads and writes the same Compose state that the
 * form displays.
 */
internal class CreateAccountClick(
    private val user: AppUser,
    private val scope: CoroutineScope,
    private val accountEmail: MutableState<String>,
    private var createResult: MutableState<String>,
    private var accountAlias: MutableState<String>,
    private val accountType: MutableState<String>,
    private var accountPassword: MutableState<String>,
    private var accountRate: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private var customers: MutableIntState,
    private var suppliers: MutableIntState,
    private var openRequests: MutableIntState,
) : () -> Unit {
    override fun invoke() = submit()

    private fun submit() {
        // The email check only looks for a non-blank value that contains '@', so "a@" passes.
        if (accountEmail.value.isBlank() || !accountEmail.value.contains('@')) {
            createResult.value = "Enter a valid email"
            return
        }
        if (accountAlias.value.isBlank()) {
            createResult.value = "Enter ${if (accountType.value == "Customer") "customer alias" else "supplier name"}"
            return
        }
        if (accountPassword.value.length < 6) {
            createResult.value = "Use at least 6 password characters"
            return
        }
        // The rate is required only for "Customer"; text like "abc" becomes 0 through toIntOrNull
        // and is rejected, just like "0" or "-5".
        if (accountType.value == "Customer" && (accountRate.value.toIntOrNull() ?: 0) <= 0) {
            createResult.value = "Enter coin rate"
            return
        }
        val token = user.accessToken
        if (token.isNullOrBlank()) {
            createResult.value = "Master session expired. Please log in again."
            return
        }

        scope.launch {
            // Setting busy inside the coroutine means it flips only when the request actually
            // starts, after validation has passed.
            busy.value = true
            createAccountResult(
                accountEmail.value,
                accountPassword.value,
                accountType.value.lowercase(),
                accountAlias.value,
                accountRate.value.toIntOrNull() ?: 0,
                user.accessToken,
            ).onSuccess { api ->
                createResult.value = api
                accountEmail.value = ""
                accountAlias.value = ""
                accountPassword.value = ""
                // Refresh the overview counters after a successful creation
                SupabaseLive.loadMasterOverview(user.accessToken).onSuccess { overview ->
                    customers.intValue = overview.customers
                    suppliers.intValue = overview.suppliers
                    openRequests.intValue = overview.openRequests
                }
            }.onFailure { error ->
                createResult.value = error.message ?: "Account creation failed"
            }
            // This runs after both onSuccess and onFailure, so the button label goes back from
            // "Creating…" in either case.
            busy.value = false
        }
    }
}
