package com.prirozo.supplier

import org.json.JSONArray

/**
 * Any network or JSON failure in either query becomes a failed Result instead of a thrown
 * exception.
 */
internal suspend fun loadMasterOverview(accessToken: String): Result<MasterOverview> = runCatching {
    val profiles = JSONArray(SupabaseLive.read(SupabaseLive.connection("${SupabaseLive.baseUrl}/rest/v1/profiles?select=role", "GET", accessToken)))
    val requests = JSONArray(SupabaseLive.read(SupabaseLive.connection("${SupabaseLive.baseUrl}/rest/v1/requests?select=status", "GET", accessToken)))
    var customers = 0
    var suppliers = 0
    var open = 0
    for (index in 0 until profiles.length()) {
        if (profiles.getJSONObject(index).optString("role") == "customer") customers += 1
    }
    for (index in 0 until profiles.length()) {
        if (profiles.getJSONObject(index).optString("role") == "supplier") suppliers += 1
    }
    // A request without a status reads as an empty string, so it counts as open, like any status
    // besides completed or rejected.
    for (index in 0 until requests.length()) {
        if (requests.getJSONObject(index).optString("status") != "completed" &&
            requests.getJSONObject(index).optString("status") != "rejected"
        ) open += 1
    }
    MasterOverview(customers, suppliers, open)
}
