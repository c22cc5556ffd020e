package com.prirozo.supplier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * A required update: the backend's oldest supported version is newer than this build.
 */
data class AppUpdate(
    val versionName: String,
    val notes: String,
    val apkUrl: String,
)

/**
 * Reads the app_versions row for Android; an update is due when its min_supported_version_code is
 * above BuildConfig.VERSION_CODE. No row, or a supported build, gives null.
 */
internal suspend fun loadRequiredUpdate(): Result<AppUpdate?> = withContext(Dispatchers.IO) {
    runCatching {
        val endpoint = "${SupabaseLive.baseUrl}/rest/v1/app_versions" +
            "?platform=eq.android&select=min_supported_version_code,version_name,notes,apk_url&limit=1"
        val rows = JSONArray(SupabaseLive.read(SupabaseLive.connection(endpoint, "GET", SupabaseLive.publishableKey)))
        rows.optJSONObject(0)
            ?.takeIf { it.optInt("min_supported_version_code", 0) > BuildConfig.VERSION_CODE }
            ?.let { AppUpdate(it.optText("version_name"), it.optText("notes"), it.optText("apk_url")) }
    }
}
