package com.galvoro.shop

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.util.Calendar
import java.util.Date

@RunWith(AndroidJUnit4::class)
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun waitFor(vararg texts: String) = compose.waitUntil(5000) {
        compose.onAllNodes(texts.map { hasText(it) }.reduce { a, b -> a and b }).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun signInShowsTheMonthsFiguresAndAddsTheCashAccount() {
        TestShop.newOwner()
        val email = FirebaseAuth.getInstance().currentUser!!.email!!
        val now = Date()
        val monthStart = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 1)
        }.time
        val lastMonth = Date(monthStart.time - 86_400_000L)
        TestShop.set("products/p1", mapOf("stock" to 4, "buyPrice" to 25.5))
        TestShop.set("products/p2", mapOf("stock" to "3", "buyprice" to 10))
        TestShop.set("transactions/s1", mapOf("type" to "sale", "totalAmount" to 500, "quantity" to 2, "profit" to 100, "createdAt" to now))
        TestShop.set("transactions/s2", mapOf("type" to "sale", "amount" to 300, "totalQuantity" to 1, "profit" to 60, "createdAt" to monthStart))
        TestShop.set("transactions/s3", mapOf("type" to "sale", "totalAmount" to 9000, "profit" to 900, "createdAt" to lastMonth))
        TestShop.set("transactions/b1", mapOf("type" to "purchase", "totalAmount" to 200, "createdAt" to now))
        TestShop.set("transactions/b2", mapOf("type" to "Purchase", "totalAmount" to 150, "createdAt" to monthStart))
        TestShop.set("transactions/b3", mapOf("type" to "purchase", "totalAmount" to 7000, "createdAt" to lastMonth))
        FirebaseAuth.getInstance().signOut()

        TestShop.launch()
        compose.onNodeWithText("ইমেইল").performTextInput(email)
        compose.onNodeWithText("পাসওয়ার্ড").performTextInput("secret1")
        compose.onNodeWithText("লগইন করুন").performClick()
        waitFor("এই মাসের বিক্রি", "৳ 800")
        waitFor("এই মাসের ক্রয়", "৳ 350")
        waitFor("এই মাসের লাভ", "৳ 160")
        // Today's sales count the earlier sale only when the month began today.
        waitFor("আজকের বিক্রি", if (monthStart.before(todayStart())) "৳ 500" else "৳ 800")
        waitFor("বিক্রি (সংখ্যা / পরিমাণ)", "2 / 3")
        waitFor("স্টক মূল্য", "৳ 132")
        compose.waitUntil(5000) { TestShop.list("accounts").isNotEmpty() }
        val accounts = TestShop.list("accounts")
        assertEquals(listOf("নগদ ক্যাশ"), accounts.map { it["name"] })
        assertEquals(0.0, accounts[0]["balance"])
    }

    private fun todayStart() = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time
}
