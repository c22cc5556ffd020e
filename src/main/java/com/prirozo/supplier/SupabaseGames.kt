/*
 * Reads and writes rows of a Supabase "games" table over its REST API with HttpURLConnection,
 * running each call on the IO dispatcher and returning a Result instead of throwing. load serves
 * an in-memory list for 15 seconds, and otherwise fetches and caches a fresh one. setAvailability
 * and addGame write to the server, then drop the cache and bump a generation counter so that a
 * load already in flight does not store stale rows. Every request gets its headers from connection
 * and its status check from readResponse.
 */
package com.prirozo.supplier

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object SupabaseGames {
    /**
     * Trailing slashes are trimmed so that "$baseUrl/rest" never contains a double slash.
     */
    private val baseUrl get() = BuildConfig.SUPABASE_URL.trimEnd('/')
    private val publishableKey get() = BuildConfig.SUPABASE_PUBLISHABLE_KEY
    private const val CacheTtlMs = 15_000L

    @Volatile
    private var cachedGames: List<LiveGame>? = null

    @Volatile
    private var cacheExpiresAtMs: Long = 0L

    // Bumped by each clear, so a load that started before it does not put its older list back.
    @Volatile
    private var cacheGeneration: Int = 0

    suspend fun load(accessToken: String): Result<List<LiveGame>> = withContext(Dispatchers.IO) {
        runCatching {
            val now = System.currentTimeMillis()
            // The cached list is used only while its expiry is still ahead of now; when nothing is
            // cached yet, cachedGames is null and the code goes on to fetch.
            cachedGames?.takeIf { cacheExpiresAtMs > now }?.let { return@runCatching it }
            // The generation is read before the request, so a clear that happens during the
            // request can be detected afterwards.
            val generation = cacheGeneration
            val connection = connection("$baseUrl/rest/v1/games?select=id,name,emoji,is_available&order=name.asc", "GET", accessToken)
            val rows = JSONArray(readResponse(connection))
            (0 until rows.length()).map { index ->
                val row = rows.getJSONObject(index)
                // A row with no is_available field counts as available.
                LiveGame(
                    id = row.getString("id"),
                    name = row.getString("name"),
                    emoji = row.optText("emoji", "🎮"),
                    isAvailable = row.optBoolean("is_available", true)
                )
            }.sortedByDescending { it.isAvailable }.also {
                // If a write cleared the cache meanwhile, this list is still returned but not
                // stored.
                if (generation != cacheGeneration) return@also
                cachedGames = it
                cacheExpiresAtMs = now + CacheTtlMs
            }
        }
    }

    suspend fun setAvailability(accessToken: String, gameId: String, available: Boolean): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // The id is URL-encoded because it goes into the eq filter of the query string.
            val connection = connection("$baseUrl/rest/v1/games?id=eq.${URLEncoder.encode(gameId, "UTF-8")}", "PATCH", accessToken)
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Prefer", "return=minimal")
            connection.doOutput = true
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use {
                it.write(JSONObject().put("is_available", available).toString())
            }
            // The cache is cleared only after a 2xx response, since readResponse throws before
            // reaching these lines.
            readResponse(connection)
            cachedGames = null
            cacheExpiresAtMs = 0L
            cacheGeneration++
            Unit
        }
    }

    suspend fun addGame(accessToken: String, name: String): Result<LiveGame> = withContext(Dispatchers.IO) {
        runCatching {
            val connection = connection("$baseUrl/rest/v1/games", "POST", accessToken)
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Prefer", "return=representation")
            connection.doOutput = true
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use {
                it.write(JSONObject()
                    .put("name", name.trim())
                    .put("emoji", "🎮")
                    .put("is_available", true)
                    .toString())
            }
            // With return=representation the server answers with an array of the inserted rows,
            // and only the first is used.
            val row = JSONArray(readResponse(connection)).getJSONObject(0)
            cachedGames = null
            cacheExpiresAtMs = 0L
            cacheGeneration++
            LiveGame(row.getString("id"), row.getString("name"), row.optText("emoji", "🎮"), row.optBoolean("is_available", true))
        }
    }

    private fun connection(url: String, method: String, accessToken: String): HttpURLConnection {
        return (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("apikey", publishableKey)
            setRequestProperty("Authorization", "Bearer $accessToken")
            setRequestProperty("Accept", "application/json")
        }
    }

    private fun readResponse(connection: HttpURLConnection): String {
        // For error statuses errorStream can be null, and the body then becomes an empty string.
        val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (connection.responseCode !in 200..299) {
            // Prefer the server's "message", fall back to its "hint", then to a generic text
            val message = runCatching { JSONObject(body).optString("message").ifBlank { JSONObject(body).optString("hint") } }.getOrDefault("")
            error(message.ifBlank { "Game update failed" })
        }
        return body
    }
}
