/*
 * Renders a card form for creating a customer or supplier account; every field reads and writes a
 * MutableState owned by the caller, so typed values survive recomposition and are visible outside
 * this composable. The selected type is kept as a plain string in accountType, which decides the
 * chip selection, the alias label and whether the rate field exists. The button passes all of the
 * state, the coroutine scope and the three counters to CreateAccountClick, and any non-blank text
 * it leaves in createResult appears below the button.
 */
package com.prirozo.supplier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// Master-only card for creating a customer or supplier account.
@Composable
internal fun LazyItemScope.MasterMobileScreenItemContent(
    accountEmail: MutableState<String>,
    accountAlias: MutableState<String>,
    accountPassword: MutableState<String>,
    accountRate: MutableState<String>,
    accountType: MutableState<String>,
    busy: MutableState<Boolean>,
    user: AppUser,
    scope: CoroutineScope,
    createResult: MutableState<String>,
    customers: MutableIntState,
    suppliers: MutableIntState,
    openRequests: MutableIntState
) {
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color(4279902768))) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(text = "Create account", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(text = "Master only", color = Color(4284277222), fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Selection is an exact string match, so neither chip shows as selected if
                // accountType holds any other value, for example "customer" in lowercase.
                FilterChip(onClick = customerChipClick(accountType), label = { Text("Customer") }, selected = accountType.value == "Customer")
                FilterChip(onClick = supplierChipClick(accountType), label = { Text("Supplier") }, selected = accountType.value == "Supplier")
            }
            OutlinedTextField(value = accountEmail.value, onValueChange = accountEmailChange(accountEmail), modifier = Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
            // The label is built from accountType, so switching chips can change the alias caption
            // without changing the stored alias.
            OutlinedTextField(value = accountAlias.value, onValueChange = accountAliasChange(accountAlias), modifier = Modifier.fillMaxWidth(), label = accountAliasLabel(accountType), singleLine = true)
            // The transformation only masks what is drawn; accountPassword.value still holds the
            // typed characters unmasked.
            OutlinedTextField(value = accountPassword.value, onValueChange = accountPasswordChange(accountPassword), modifier = Modifier.fillMaxWidth(), label = { Text("Password") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
            // Hiding this field on a switch to Supplier does not clear accountRate, so a rate
            // typed earlier stays in the state.
            if (accountType.value == "Customer") {
                OutlinedTextField(value = accountRate.value, onValueChange = accountRateChange(accountRate), modifier = Modifier.fillMaxWidth(), label = { Text("Rate") }, singleLine = true)
            }
            // Disabling on busy.value blocks repeat taps while busy is true; the label composable
            // also reads busy and the account type.
            Button(onClick = CreateAccountClick(user, scope, accountEmail, createResult, accountAlias, accountType, accountPassword, accountRate, busy, customers, suppliers, openRequests), modifier = Modifier.fillMaxWidth(), enabled = !busy.value, content = { CreateButtonLabel(busy, accountType) })
            // A message that is empty or only whitespace is hidden.
            if (createResult.value.isNotBlank()) {
                Text(text = createResult.value, color = Color(4284277222), fontSize = 12.sp)
            }
            Text(text = "The password is sent only to the protected admin function; it is never stored in the app.", color = Color(4288653754), fontSize = 11.sp)
        }
    }
}
