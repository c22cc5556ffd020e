/*
 * Signs in as the master after reseeding StandIn and opening one customer chat request, then
 * checks the master screen's counts and its account-creation form. The seeded data has one
 * customer and one supplier, and this setup adds one open request, so the counts asserted below
 * follow from it.
 */
package com.prirozo.supplier

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MasterScreenTest {
    @get:Rule val compose = appComposeRule()

    @Before fun signIn() {
        StandIn.reset()
        kotlinx.coroutines.runBlocking {
            // This single chat request is the one open request counted below.
            SupabaseLive.submitCustomerRequest(StandIn.session("customer@coins247.test", "customer123").accessToken, "chat")
        }
        startApp()
        compose.signIn("master@coins247.test", "master123")
    }

    @Test fun overviewCountsCustomersSuppliersAndOpenRequests() {
        compose.waitForText("Customers: 1 · Suppliers: 1 · Open requests: 1")
    }

    @Test fun createAccountChecksEachFieldThenCreatesAccountsThatSignIn() {
        // Waits for the counts, so the form is used only after the screen has loaded.
        compose.waitForText("Customers: 1")
        compose.click("Create Customer account")
        // Each click fixes one field and reveals the next check in turn: email, alias, a password
        // of at least 6 characters, then the rate.
        compose.waitForText("Enter a valid email")
        compose.type("Email", "new@coins247.test")
        compose.click("Create Customer account")
        compose.waitForText("Enter customer alias")
        compose.type("Customer alias", "Newbie")
        compose.type("Password", "12345")
        compose.click("Create Customer account")
        compose.waitForText("Use at least 6 password characters")
        compose.type("Password", "123456")
        compose.click("Create Customer account")
        compose.waitForText("Enter coin rate")
        compose.type("Rate", "95")
        compose.click("Create Customer account")
        compose.waitForText("customer account created: new@coins247.test")
        compose.waitForText("Customers: 2 · Suppliers: 1")
        // The new account can sign in and carries the customer role.
        assertEquals("customer", StandIn.session("new@coins247.test", "123456").role)
        // Switches the form to Supplier; the e-mail and password are typed again there.
        compose.click("Supplier")
        compose.type("Email", "sup2@coins247.test")
        compose.type("Supplier name", "Second")
        compose.type("Password", "abcdef")
        compose.click("Create Supplier account")
        compose.waitForText("supplier account created: sup2@coins247.test")
        compose.waitForText("Customers: 2 · Suppliers: 2")
    }
}
