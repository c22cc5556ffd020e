/*
 * Shows a full-width top-up button; each tap runs a CustomerHomeTopUpToggle that flips the
 * caller's topUpOpen flag.
 */
package com.prirozo.supplier

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * The toggle is remembered per topUpOpen holder, so taps reuse one instance.
 */
@Composable
internal fun LazyItemScope.CustomerHomeTopUpButton(topUpOpen: MutableState<Boolean>) = Button(
    onClick = remember(topUpOpen) { CustomerHomeTopUpToggle(topUpOpen) },
    modifier = Modifier.fillMaxWidth(),
) { Text("إضافة رصيد") }
