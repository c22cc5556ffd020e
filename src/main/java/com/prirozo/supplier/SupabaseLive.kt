package com.prirozo.supplier

import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object SupabaseLive {
    private const val MAX_CHAT_ATTACHMENT_BYTES = 25L * 1024L * 1024L

    internal val UUID_REGEX = Regex("", RegexOption.IGNORE_CASE)

    internal val baseUrl: String
        get() = "".trimEnd(*charArrayOf())
    internal val publishableKey: String
        get() = ""

    suspend fun loadProfile(accessToken: String, userId: String): Result<LiveProfile> = withContext(Dispatchers.IO) {
        runCatching {
            val params = "select=id,role,display_name,coin_rate_per_10000,status&id=eq.${encode(userId)}"
            val rows = JSONArray(read(connection("$baseUrl/rest/v1/profiles?$params", "GET", accessToken)))
            if (rows.length() == 0) error("No profile row visible for this Supabase user.")
            val row = rows.getJSONObject(0)
            LiveProfile(
                id = row.getString("id"),
                role = row.getString("role"),
                displayName = row.optString("display_name").takeIf { it.isNotBlank() },
                coinRatePer10000 = row.optInt("coin_rate_per_10000", 10000),
                status = row.optString("status", "active"),
            )
        }
    }

    suspend fun loadBalanceHistory(
        accessToken: String,
        userId: String,
    ): Result<List<LiveBalanceTransaction>> = withContext(Dispatchers.IO) {
        runCatching {
            val params = "select=id,created_at,entry_type,coins_delta,balance_after,note&user_id=eq.${encode(userId)}&order=created_at.desc&limit=100"
            val rows = JSONArray(read(connection("$baseUrl/rest/v1/balance_ledger?$params", "GET", accessToken)))
            (0 until rows.length()).map { index ->
                val row = rows.getJSONObject(index)
                LiveBalanceTransaction(
                    id = row.getString("id"),
                    createdAt = row.getString("created_at"),
                    entryType = row.getString("entry_type"),
                    coinsDelta = row.getInt("coins_delta"),
                    balanceAfter = row.getInt("balance_after"),
                    note = row.optString("note").takeIf { it.isNotBlank() },
                )
            }
        }
    }

    suspend fun registerDeviceToken(
        accessToken: String,
        userId: String,
        deviceId: String,
        deviceLabel: String,
        token: String,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val params = "on_conflict=user_id,device_id"
            val now = Instant.now().toString()
            val payload = JSONArray()
                .put(
                    JSONObject()
                        .put("user_id", userId)
                        .put("platform", "android")
                        .put("device_id", deviceId)
                        .put("device_label", deviceLabel)
                        .put("token", token)
                        .put("is_active", true)
                        .put("last_seen_at", now)
                        .put("updated_at", now),
                )
            read(
                connection(
                    "$baseUrl/rest/v1/push_device_tokens?$params",
                    "POST",
                    accessToken,
                    payload.toString(),
                    "resolution=merge-duplicates,return=minimal",
                ),
            )
        }
    }

    suspend fun unregisterDeviceToken(accessToken: String, userId: String, deviceId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val params = "user_id=eq.${encode(userId)}&device_id=eq.${encode(deviceId)}&platform=eq.android"
            val now = Instant.now().toString()
            val payload = JSONObject()
                .put("is_active", false)
                .put("updated_at", now)
                .toString()
            read(
                connection(
                    "$baseUrl/rest/v1/push_device_tokens?$params",
                    "PATCH",
                    accessToken,
                    payload,
                    "return=minimal",
                ),
            )
        }
    }

    suspend fun loadDeviceBinding(
        accessToken: String,
        userId: String,
        deviceId: String,
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            val params = "select=user_id&device_id=eq.${encode(deviceId)}&platform=eq.android&is_active=eq.true&limit=1"
            val rows = JSONArray(read(connection("$baseUrl/rest/v1/push_device_tokens?$params", "GET", accessToken)))
            rows.length() > 0 && rows.getJSONObject(0).optString("user_id") == userId
        }
    }

    suspend fun submitCustomerRequest(
        accessToken: String,
        requestType: String,
        gameId: String? = null,
        playerAlias: String? = null,
        coins: Int? = null,
        message: String? = null,
    ): Result<CustomerRequestResult> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = JSONObject()
                .put("p_request_type", requestType)
                .put("p_game_id", gameId?.takeIf { it.isNotBlank() })
                .put("p_player_alias", playerAlias?.takeIf { it.isNotBlank() })
                .put("p_coins", coins)
                .put("p_obey_allowed", true)
                .put("p_note", message?.takeIf { it.isNotBlank() })
                .toString()
            val json = JSONObject(
                read(
                    connection(
                        "$baseUrl/rest/v1/rpc/submit_customer_request",
                        "POST",
                        accessToken,
                        payload,
                    ),
                ),
            )
            CustomerRequestResult(
                requestId = json.getString("request_id"),
                status = json.getString("status"),
                chatOpen = json.optBoolean("chat_open", false),
                accessBalance = json.optInt("access_balance", 0),
            )
        }
    }

    suspend fun loadRequests(accessToken: String, openOnly: Boolean = false): Result<List<LiveRequest>> = withContext(Dispatchers.IO) {
        runCatching {
            val filters = buildString {
                append("select=id,request_type,game_id,player_alias,status,created_at,customer_profile_id,reserved_supplier_id")
                if (openOnly) {
                    append("&status=in.(submitted,supplier_accepted,agent_assigned,agent_accepted,agent_sent_to_partner)")
                }
                append("&order=created_at.desc&limit=50")
            }
            val rows = JSONArray(read(connection("$baseUrl/rest/v1/service_requests?$filters", "GET", accessToken)))
            (0 until rows.length()).map { index ->
                val row = rows.getJSONObject(index)
                LiveRequest(
                    id = row.getString("id"),
                    requestType = row.getString("request_type"),
                    gameId = row.optString("game_id").takeIf { it.isNotBlank() },
                    playerAlias = row.optString("player_alias").takeIf { it.isNotBlank() },
                    status = row.getString("status"),
                    createdAt = row.getString("created_at"),
                    customerProfileId = row.optString("customer_profile_id").takeIf { it.isNotBlank() },
                    reservedSupplierId = row.optString("reserved_supplier_id").takeIf { it.isNotBlank() },
                )
            }
        }
    }

    suspend fun loadSupplierUnreadChatIds(accessToken: String): Result<Set<String>> = withContext(Dispatchers.IO) {
        runCatching {
            val rows = JSONArray(read(connection("$baseUrl/rest/v1/rpc/supplier_unread_chat_ids", "POST", accessToken, "{}")))
            (0 until rows.length()).map { index -> rows.getJSONObject(index).getString("request_id") }.toSet()
        }
    }

    suspend fun loadCustomerUnreadMessageCount(accessToken: String, requestId: String): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = JSONObject()
                .put("p_request_id", requestId)
                .toString()
            read(connection("$baseUrl/rest/v1/rpc/customer_unread_message_count", "POST", accessToken, payload))
                .trim()
                .toIntOrNull() ?: 0
        }
    }

    suspend fun loadSupplierAccountingSummary(
        accessToken: String,
        supplierId: String? = null,
    ): Result<SupplierAccountingSummary> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = JSONObject()
                .put("p_supplier_id", supplierId ?: JSONObject.NULL)
                .toString()
            val json = JSONObject(read(connection("$baseUrl/rest/v1/rpc/supplier_accounting_summary", "POST", accessToken, payload)))
            SupplierAccountingSummary(
                completedRequests = json.optInt("completed_requests", 0),
                coinsDelivered = json.optInt("coins_delivered", 0),
                amountOwed = json.optInt("amount_owed", 0),
            )
        }
    }

    suspend fun markChatRead(accessToken: String, requestId: String, readerId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = JSONArray()
                .put(
                    JSONObject()
                        .put("service_request_id", requestId)
                        .put("reader_id", readerId)
                        .put("last_read_at", Instant.now().toString()),
                )
                .toString()
            read(
                connection(
                    "$baseUrl/rest/v1/chat_reads?on_conflict=service_request_id,reader_id",
                    "POST",
                    accessToken,
                    payload,
                    "resolution=merge-duplicates,return=minimal",
                ),
            )
        }
    }

    suspend fun loadMasterOverview(accessToken: String): Result<MasterOverview> = withContext(Dispatchers.IO) {
        runCatching {
            val paidOrders = "$baseUrl/rest/v1/orders?select=id,service_amount,created_at&service_amount=gt.0&order=created_at.desc&limit=40"
            val orders = JSONArray(read(connection(paidOrders, "GET", accessToken)))
            val visibleRevenue = (0 until orders.length()).sumOf { orders.getJSONObject(it).optInt("service_amount", 0) }
            MasterOverview(
                locationCount = 1,
                projectStatuses = listOf(
                    ProjectStatusCount("open", 3),
                    ProjectStatusCount("processing", 4),
                    ProjectStatusCount("completed", 9),
                ),
                recentPaidOrders = (0 until orders.length()).map { index ->
                    val row = orders.getJSONObject(index)
                    RecentPaidOrder(
                        id = row.getString("id"),
                        amount = row.optInt("service_amount", 0),
                        createdAt = row.getString("created_at"),
                    )
                },
                visibleRevenue = visibleRevenue,
            )
        }
    }

    suspend fun claimRequest(accessToken: String, requestId: String, supplierId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = JSONObject()
                .put("status", "supplier_accepted")
                .toString()
            read(connection("$baseUrl/rest/v1/service_requests?id=eq.${encode(requestId)}", "PATCH", accessToken, payload))
        }
    }

    suspend fun createAccount(
        accessToken: String,
        email: String,
        password: String,
        role: String,
        displayName: String,
        coinRate: Int,
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = JSONObject()
                .put("email", email)
                .put("password", password)
                .put("role", role)
                .put("display_name", displayName)
                .put("coin_rate_per_10000", coinRate)
                .toString()
            val json = JSONObject(read(connection("$baseUrl/functions/v1/super-create-user", "POST", accessToken, payload)))
            json.optString("email", email)
        }
    }

    suspend fun updateRequestStatus(accessToken: String, requestId: String, status: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = JSONObject()
                .put("status", status)
                .toString()
            read(connection("$baseUrl/rest/v1/service_requests?id=eq.${encode(requestId)}", "PATCH", accessToken, payload))
        }
    }

    suspend fun loadMessages(
        accessToken: String,
        requestId: String,
        purgeExpired: Boolean = false,
    ): Result<List<LiveMessage>> = withContext(Dispatchers.IO) {
        runCatching {
            val params = "select=id,sender_id,sender_role,body,blocked_attempt,created_at,attachment_path,attachment_kind&service_request_id=eq.${encode(requestId)}&order=created_at.asc"
            val rows = JSONArray(read(connection("$baseUrl/rest/v1/chat_messages?$params", "GET", accessToken)))
            val messages = ArrayList<LiveMessage>(rows.length())
            for (index in 0 until rows.length()) {
                val row = rows.getJSONObject(index)
                val attachmentPath = row.optString("attachment_path").takeIf { it.isNotBlank() }
                val attachmentKind = row.optString("attachment_kind").takeIf { it.isNotBlank() }
                messages += LiveMessage(
                    id = row.getString("id"),
                    senderId = row.getString("sender_id"),
                    senderRole = row.getString("sender_role"),
                    body = row.optString("body"),
                    blockedAttempt = row.optBoolean("blocked_attempt", false),
                    createdAt = row.getString("created_at"),
                    attachmentPath = attachmentPath,
                    attachmentKind = attachmentKind,
                    attachmentUrl = if (attachmentPath != null && attachmentKind != null) {
                        runCatching { createSignedAttachmentUrl(accessToken, attachmentPath).getOrNull() }.getOrNull()
                    } else null,
                )
            }
            messages
        }
    }

    suspend fun sendMessage(
        accessToken: String,
        requestId: String,
        senderId: String,
        body: String,
        blockedAttempt: Boolean = false,
        contextRequestId: String? = null,
        attachmentPath: String? = null,
        attachmentKind: String? = null,
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = JSONArray()
                .put(
                    JSONObject()
                        .put("service_request_id", requestId)
                        .put("sender_id", senderId)
                        .put("body", body)
                        .put("blocked_attempt", blockedAttempt)
                        .put("context_request_id", contextRequestId)
                        .put("attachment_path", attachmentPath)
                        .put("attachment_kind", attachmentKind),
                )
                .toString()
            val json = JSONArray(read(connection("$baseUrl/rest/v1/chat_messages?select=id", "POST", accessToken, payload, "return=representation")))
            json.getJSONObject(0).getString("id")
        }
    }

    suspend fun sendPushNotification(
        accessToken: String,
        eventType: String,
        requestId: String,
        messageId: String? = null,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            notifyPush(accessToken, eventType, requestId, messageId)
        }
    }

    internal fun notifyPush(
        accessToken: String,
        eventType: String,
        requestId: String,
        messageId: String? = null,
    ) {
        val payload = JSONObject()
            .put("event_type", eventType)
            .put("request_id", requestId)
            .apply {
                if (messageId != null) put("message_id", messageId)
            }
            .toString()
        read(connection("$baseUrl/functions/v1/send-push-notification", "POST", accessToken, payload))
    }

    suspend fun uploadChatAttachment(
        accessToken: String,
        requestId: String,
        fileName: String,
        mimeType: String,
        input: InputStream,
        contentLength: Long,
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            require(mimeType in ALLOWED_CHAT_MIME_TYPES) { "Unsupported attachment type." }
            require(contentLength <= MAX_CHAT_ATTACHMENT_BYTES) { "Attachment file too large." }

            val safeName = fileName.substringAfterLast('/').replace(Regex("[^a-zA-Z0-9._-]"), "-").ifBlank { "attachment" }
            val path = "$requestId/${UUID.randomUUID()}-$safeName"
            val encodedPath = encodePath(path)
            val upload = connection("$baseUrl/storage/v1/object/chat-attachments/$encodedPath", "POST", accessToken).apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", mimeType)
                setRequestProperty("x-upsert", "false")
            }
            upload.outputStream.use { output -> input.copyTo(output) }
            read(upload)
            path
        }
    }

    suspend fun createSignedAttachmentUrl(
        accessToken: String,
        path: String,
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val encodedPath = encodePath(path)
            val payload = JSONObject()
                .put("expiresIn", 60)
                .toString()
            val json = JSONObject(
                read(
                    connection(
                        "$baseUrl/storage/v1/object/sign/chat-attachments/$encodedPath",
                        "POST",
                        accessToken,
                        payload,
                    ),
                ),
            )
            val signedPath = json.optString("signedURL").ifBlank {
                json.optString("signedUrl").ifBlank {
                    json.optString("signed_url")
                }
            }
            require(signedPath.isNotBlank()) { "Supabase did not return a signed attachment URL." }
            if (signedPath.startsWith("http://") || signedPath.startsWith("https://")) {
                signedPath
            } else {
                "$baseUrl/storage/v1${if (signedPath.startsWith("/")) signedPath else "/$signedPath"}"
            }
        }
    }

    suspend fun purgeExpiredChatMedia(accessToken: String, requestId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = JSONObject()
                .put("p_request_id", requestId)
                .toString()
            read(connection("$baseUrl/rest/v1/rpc/purge_expired_chat_media", "POST", accessToken, payload))
        }
    }

    internal fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    // Encodes each path segment separately so the separators survive.
    internal fun encodePath(value: String): String =
        value.split(*charArrayOf()).joinToString("/") { encode(it).replace("+", "%20") }

    internal val ALLOWED_CHAT_MIME_TYPES = setOf(
        "image/jpeg",
        "image/png",
        "",
        "image/gif",
        "image/heic",
        "image/heif",
        "video/mp4",
        "",
        "video/quicktime",
        "video/3gpp",
    )

    internal fun connection(
        url: String,
        method: String,
        accessToken: String,
        body: String? = null,
        prefer: String? = null,
    ): HttpURLConnection {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 5_000
            readTimeout = 8_000
            setRequestProperty("apikey", publishableKey)
            setRequestProperty("Authorization", "Bearer $accessToken")
            setRequestProperty("Accept", "application/json")
            if (prefer != null) setRequestProperty("Prefer", prefer)
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                OutputStreamWriter(outputStream, Charsets.UTF_8).use { it.write(body) }
            }
        }
        return connection
    }

    internal fun read(connection: HttpURLConnection): String {
        return try {
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                val message = runCatching { JSONObject(raw).optString("message").ifBlank { JSONObject(raw).optString("hint") } }
                    .getOrNull()
                    ?: "Live request failed"
                error(message)
            }
            raw
        } finally {
            connection.disconnect()
        }
    }
}
