package com.prirozo.supplier

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomerHomeTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun signIn() {
        StandIn.reset()
        startApp()
        compose.signIn("customer@coins247.test", "customer123")
    }

    @Test fun homeShowsBalanceAndGames() {
        compose.waitForText("رصيدك: 5000")
        compose.onNodeWithText("الألعاب المتاحة").performClick()
        compose.waitForText("Alpha Slots")
    }
}
