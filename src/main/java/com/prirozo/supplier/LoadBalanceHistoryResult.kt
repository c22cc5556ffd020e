package com.prirozo.supplier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Returns only the newest 30 transactions for the customer.
 */
internal suspend fun loadBalanceHistoryResult(
    userId: String,
    accessToken: String,
): Result<List<LiveBalanceTransaction>> = withContext(Dispatchers.IO) {
    runCatching {
        // Deltas are read as doubles and truncated toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
        // Missing deltas default to 0, and blank notes become null.
        JSONArray(
            SupabaseLive.read(
                SupabaseLive.connection(
                    "${SupabaseLive.baseUrl}/rest/v1/balance_transactions" +
                        "?customer_id=eq.${SupabaseLive.encode(userId)}" +
                        "&select=transaction_type,coins_delta,rupees_delta,note,created_at" +
                        "&order=created_at.desc&limit=30",
                    method = "GET",
                    accessToken = accessToken,
                )
            )
        ).let { rows ->
            List(rows.length()) { index ->
                rows.getJSONObject(index).let { row ->
                    LiveBalanceTransaction(
                        transactionType = row.optString("transaction_type", "transaction"),
                        coinsDelta = row.optDouble("coins_delta", 0.0).toInt(),
                        rupeesDelta = row.optDouble("rupees_delta", 0.0).toInt(),
                        note = row.optText("note").takeIf { it.isNotBlank() },
                        createdAt = row.optString("created_at"),
                    )
                }
            }
        }
    }
}
