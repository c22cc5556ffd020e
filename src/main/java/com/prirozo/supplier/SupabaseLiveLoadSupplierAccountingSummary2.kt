package com.prirozo.supplier

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun loadSupplierAccountingSummary(
    supplierId: String,
    accessToken: String
): Result<SupplierAccountingSummary> = runCatching {
    // The supplier id goes to the RPC as its p_supplier_id argument in the JSON body.
    val body = JSONObject().put("p_supplier_id", supplierId).toString()
    val array = JSONArray(
        SupabaseLive.read(
            SupabaseLive.connection(
                "${SupabaseLive.baseUrl}/rest/v1/rpc/load_supplier_accounting_summary",
                "POST",
                accessToken,
                body
            )
        )
    )
    // The RPC must return exactly one row. Zero or several rows fail the Result.
    require(array.length() == 1) { "Accounting summary unavailable" }
    val row = array.getJSONObject(0)
    SupplierAccountingSummary(
        rechargeCoins = row.optDouble("recharge_coins", 0.0),
        redeemCoins = row.optDouble("redeem_coins", 0.0),
        totalCoins = row.optDouble("total_coins", 0.0)
    )
}
