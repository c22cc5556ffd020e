package com.prirozo.supplier

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The master's screen: overview counts and the create-account card. */
@Composable
fun MasterMobileScreen(user: AppUser, action: () -> Unit) {
    val scope = rememberCoroutineScope()
    val customers = remember { mutableIntStateOf(0) }
    val suppliers = remember { mutableIntStateOf(0) }
    val openRequests = remember { mutableIntStateOf(0) }
    val overviewError = remember { mutableStateOf("") }
    val accountEmail = remember { mutableStateOf("") }
    val accountAlias = remember { mutableStateOf("") }
    val accountPassword = remember { mutableStateOf("") }
    val accountRate = remember { mutableStateOf("") }
    val accountType = remember { mutableStateOf("Customer") }
    val busy = remember { mutableStateOf(false) }
    val createResult = remember { mutableStateOf("") }
    LaunchedEffect(user.userId) {
        SupabaseLive.loadMasterOverview(user.accessToken)
            .onSuccess { overview ->
                customers.intValue = overview.customers
                suppliers.intValue = overview.suppliers
                openRequests.intValue = overview.openRequests
            }
            .onFailure { overviewError.value = it.message ?: "Overview unavailable" }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0E141D)),
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            RoleHeader(user.displayName, action)
            Text(
                "Customers: ${customers.intValue} · Suppliers: ${suppliers.intValue} · Open requests: ${openRequests.intValue}",
                color = Color(0xFF5CE1E6),
            )
            if (overviewError.value.isNotBlank()) Text(overviewError.value, color = Color(0xFFFF6B6B))
        }
        item {
            MasterMobileScreenItemContent(
                accountEmail, accountAlias, accountPassword, accountRate, accountType, busy, user, scope, createResult,
                customers, suppliers, openRequests,
            )
        }
    }
}

internal fun customerChipClick(accountType: MutableState<String>): () -> Unit = { accountType.value = "Customer" }

internal fun supplierChipClick(accountType: MutableState<String>): () -> Unit = { accountType.value = "Supplier" }

internal fun accountEmailChange(accountEmail: MutableState<String>): (String) -> Unit = { accountEmail.value = it }

internal fun accountAliasChange(accountAlias: MutableState<String>): (String) -> Unit = { accountAlias.value = it }

internal fun accountAliasLabel(accountType: MutableState<String>): @Composable () -> Unit =
    { Text(if (accountType.value == "Customer") "Customer alias" else "Supplier name") }

internal fun accountPasswordChange(accountPassword: MutableState<String>): (String) -> Unit = { accountPassword.value = it }

internal fun accountRateChange(accountRate: MutableState<String>): (String) -> Unit = { accountRate.value = it }
