/*
 * Wraps a Supabase backend's REST, RPC, storage and edge-function endpoints for profiles, service
 * requests, chat messages and attachments, push device tokens and account creation. Most public
 * suspend methods switch to Dispatchers.IO and wrap their work in runCatching, so any thrown error
 * becomes a failed Result. Each request is built by connection and finished by read, then the text
 * is parsed with org.json. connection attaches the publishable key and the caller's bearer token
 * and writes any JSON body at once. read always disconnects and throws the server's message on a
 * non-2xx status.
 */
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
    /**
     * Upper size for a chat attachment: 25 × 1024 × 1024 = 26,214,400 bytes, compared with the
     * caller's contentLength before any upload starts.
     */
    internal const val MAX_CHAT_ATTACHMENT_BYTES = 25L * 1024L * 1024L

    /**
     * Matches an 8-4-4-4-12 hex UUID in either case; the pattern has no anchors, so find can hit
     * one inside a longer string while matches needs the whole string.
     */
    internal val UUID_REGEX = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}", RegexOption.IGNORE_CASE)

    /**
     * Evaluated on every access; trailing slashes are trimmed so paths such as /rest/v1 can be
     * appended directly without producing a double slash.
     */
    internal val baseUrl: String
        get() = BuildConfig.SUPABASE_URL.trimEnd('/')
    /**
     * Sent as the apikey header on every request built by connection, next to the caller's own
     * bearer token.
     */
    internal val publishableKey: String
        get() = BuildConfig.SUPABASE_PUBLISHABLE_KEY

    /**
     * Fetches the profiles row whose id equals userId and maps only the first row returned; an
     * empty result fails the Result with Profile not found.
     */
    suspend fun loadProfile(accessToken: String, userId: String): Result<LiveProfile> = withContext(Dispatchers.IO) {
        runCatching {
            // userId is URL-encoded so characters such as & or = cannot break out of the PostgREST
            // eq filter.
            val columns = "id=eq.${SupabaseLive.encode(userId)}&select=id,display_name,role,balance_coins,coin_rate,session_revoked_at"
            val fallbackColumns = "id=eq.${SupabaseLive.encode(userId)}&select=id,display_name,role,balance_coins,coin_rate"
            // Retry without session_revoked_at if the first query fails.
            val array = runCatching {
                JSONArray(SupabaseLive.read(SupabaseLive.connection("${SupabaseLive.baseUrl}/rest/v1/profiles?$columns", "GET", accessToken)))
            }.getOrElse {
                JSONArray(SupabaseLive.read(SupabaseLive.connection("${SupabaseLive.baseUrl}/rest/v1/profiles?$fallbackColumns", "GET", accessToken)))
            }
            require(array.length() > 0) { "Profile not found" }
            val row = array.getJSONObject(0)
            LiveProfile(
                id = row.getString("id"),
                displayName = row.optText("display_name", "Customer"),
                role = row.optString("role", "customer"),
                balanceCoins = row.optDouble("balance_coins", 0.0).toInt(),
                coinRate = row.optDouble("coin_rate", 0.0).toInt(),
                sessionRevokedAt = row.optText("session_revoked_at").takeIf { it.isNotBlank() }
            )
        }
    }

    /**
     * Delegates to loadBalanceHistoryResult, which takes the same two arguments in the opposite
     * order.
     */
    suspend fun loadBalanceHistory(
        accessToken: String,
        userId: String,
    ): Result<List<LiveBalanceTransaction>> = loadBalanceHistoryResult(userId, accessToken)

    /**
     * Upserts one android row in push_device_tokens: on_conflict=user_id,device_id with
     * merge-duplicates updates an existing row for the same user and device instead of adding one,
     * marking it active and refreshing token and timestamps.
     */
    suspend fun registerDeviceToken(
        accessToken: String,
        userId: String,
        deviceId: String,
        deviceLabel: String,
        token: String,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val params = "on_conflict=user_id,device_id"
            // One timestamp is reused so last_seen_at and updated_at match exactly.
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
            // return=minimal asks for no response body, so the text is discarded; read still
            // throws on a non-2xx status.
            read(
                connection(
                    "$baseUrl/rest/v1/push_device_tokens?$params",
                    "POST",
                    accessToken,
                    payload.toString(),
                    "resolution=merge-duplicates,return=minimal",
                ),
            )
            Unit
        }
    }

    /**
     * Deactivates rather than deletes: every matching android row for this user and device gets
     * is_active false, which hides it from loadDeviceBinding. Zero matching rows are not treated
     * as an error here.
     */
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
            Unit
        }
    }

    /**
     * Looks up an active android row for deviceId alone, then compares its owner: true only when
     * that row's user_id equals userId; no row or a row owned by another user gives false.
     */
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

    /**
     * Delegates to the package-level submitCustomerRequest, which takes the access token last; all
     * optional fields default to null.
     */
    suspend fun submitCustomerRequest(
        accessToken: String,
        requestType: String,
        gameId: String? = null,
        playerAlias: String? = null,
        coins: Int? = null,
        message: String? = null,
    ): Result<CustomerRequestResult> =
        com.prirozo.supplier.submitCustomerRequest(requestType, gameId, playerAlias, coins, message, accessToken)

    /**
     * Returns up to 200 requests, newest created first; openOnly adds a filter that excludes
     * completed and rejected statuses.
     */
    suspend fun loadRequests(accessToken: String, openOnly: Boolean = false): Result<List<LiveRequest>> = withContext(Dispatchers.IO) {
        runCatching {
            // The trailing & lets the filter sit directly before select=; when empty, the query
            // string starts at select.
            val where = if (openOnly) "status=not.in.(completed,rejected)&" else ""
            val endpoint = "${SupabaseLive.baseUrl}/rest/v1/requests?${where}select=id,customer_id,supplier_id,request_type,game_id,player_alias,coins,message,status&order=created_at.desc&limit=200"
            val array = JSONArray(SupabaseLive.read(SupabaseLive.connection(endpoint, "GET", accessToken)))
            // Blank optional text columns become null, and coins is truncated from a double, so
            // 150.5 gives 150.
            buildList(array.length()) {
                for (index in 0 until array.length()) {
                    val row = array.getJSONObject(index)
                    add(
                        LiveRequest(
                            id = row.getString("id"),
                            customerId = row.getString("customer_id"),
                            supplierId = row.optText("supplier_id").takeIf { it.isNotBlank() },
                            requestType = row.getString("request_type"),
                            gameId = row.optText("game_id").takeIf { it.isNotBlank() },
                            playerAlias = row.optText("player_alias").takeIf { it.isNotBlank() },
                            coins = row.optDouble("coins", 0.0).toInt(),
                            message = row.optText("message").takeIf { it.isNotBlank() },
                            status = row.optString("status", "new")
                        )
                    )
                }
            }
        }
    }

    /**
     * Calls the RPC with an empty JSON object and collects each row's request_id into a set, so
     * duplicate ids collapse to one; a row without request_id throws and fails the Result.
     */
    suspend fun loadSupplierUnreadChatIds(accessToken: String): Result<Set<String>> = withContext(Dispatchers.IO) {
        runCatching {
            val rows = JSONArray(read(connection("$baseUrl/rest/v1/rpc/supplier_unread_chat_ids", "POST", accessToken, "{}")))
            (0 until rows.length()).map { index -> rows.getJSONObject(index).getString("request_id") }.toSet()
        }
    }

    /**
     * The RPC replies with a bare scalar; the trimmed text is parsed as an Int, and anything
     * unparsable, such as null or 3.0, counts as 0.
     */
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

    /**
     * Calls the accounting RPC for one supplier and maps its single result row into recharge,
     * redeem and total coin figures.
     */
    suspend fun loadSupplierAccountingSummary(
        accessToken: String,
        supplierId: String,
    ): Result<SupplierAccountingSummary> = withContext(Dispatchers.IO) {
        runCatching {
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
            // Exactly one row is expected; zero or several rows fail the Result instead of picking
            // one.
            require(array.length() == 1) { "Accounting summary unavailable" }
            val row = array.getJSONObject(0)
            // Unlike the profile fields, these totals stay doubles, so fractional coin amounts are
            // kept; missing keys read as 0.0.
            SupplierAccountingSummary(
                rechargeCoins = row.optDouble("recharge_coins", 0.0),
                redeemCoins = row.optDouble("redeem_coins", 0.0),
                totalCoins = row.optDouble("total_coins", 0.0)
            )
        }
    }

    /**
     * Upserts the reader's last_read_at in chat_reads keyed by service_request_id and reader_id,
     * so repeated calls move the same row forward instead of adding rows.
     */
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
            Unit
        }
    }

    /**
     * Downloads every profile role and request status the server returns for this token and counts
     * them on the client.
     */
    suspend fun loadMasterOverview(accessToken: String): Result<MasterOverview> = withContext(Dispatchers.IO) {
        runCatching {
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
            // A request counts as open unless its status is exactly completed or rejected, the
            // same rule as the openOnly filter in loadRequests; a missing status counts as open.
            for (index in 0 until requests.length()) {
                if (requests.getJSONObject(index).optString("status") != "completed" &&
                    requests.getJSONObject(index).optString("status") != "rejected"
                ) open += 1
            }
            MasterOverview(customers, suppliers, open)
        }
    }

    /**
     * PATCHes the service_requests row with this id to status supplier_accepted; with no Prefer
     * header, whatever body the server returns is ignored.
     */
    suspend fun claimRequest(accessToken: String, requestId: String, supplierId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = JSONObject()
                .put("status", "supplier_accepted")
                .toString()
            read(connection("$baseUrl/rest/v1/service_requests?id=eq.${encode(requestId)}", "PATCH", accessToken, payload))
            Unit
        }
    }

    /**
     * Calls the super-create-user edge function with the new account's details and returns the
     * email it echoes, or the submitted email when the reply has none.
     */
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
            // The reply must parse as a JSON object; any other body throws and fails the Result.
            val json = JSONObject(read(connection("$baseUrl/functions/v1/super-create-user", "POST", accessToken, payload)))
            json.optString("email", email)
        }
    }

    /**
     * Sends whatever status string the caller passes; no check against allowed values happens
     * here.
     */
    suspend fun updateRequestStatus(accessToken: String, requestId: String, status: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = JSONObject()
                .put("status", status)
                .toString()
            read(connection("$baseUrl/rest/v1/service_requests?id=eq.${encode(requestId)}", "PATCH", accessToken, payload))
            Unit
        }
    }

    /**
     * Fetches the 100 newest messages of a request, drops those past their delete_after time, and
     * returns the rest oldest first.
     */
    suspend fun loadMessages(
        accessToken: String,
        requestId: String,
        purgeExpired: Boolean = false,
    ): Result<List<LiveMessage>> = withContext(Dispatchers.IO) {
        runCatching {
            // A chat opened with purgeExpired first asks the backend to drop its expired media.
            if (purgeExpired) com.prirozo.supplier.purgeExpiredChatMedia(requestId, accessToken)
            val endpoint = "${SupabaseLive.baseUrl}/rest/v1/messages?request_id=eq.${SupabaseLive.encode(requestId)}&select=id,sender_id,body,attachment_path,attachment_kind,created_at,delete_after&order=created_at.desc&limit=100"
            val array = JSONArray(SupabaseLive.read(SupabaseLive.connection(endpoint, "GET", accessToken)))
            // asReversed gives a reversed view of the newest-first list, so callers see
            // chronological order without a copy.
            buildList {
                for (index in 0 until array.length()) {
                    val row = array.getJSONObject(index)
                    val deleteAfter = row.optText("delete_after").takeIf { it.isNotBlank() }
                    // Skip messages whose delete_after has passed; unparsable timestamps keep the message.
                    val active = deleteAfter?.let { runCatching { Instant.parse(it).isAfter(Instant.now()) }.getOrDefault(true) } ?: true
                    // A message whose delete_after lies one minute in the past is skipped; one
                    // with no delete_after is kept.
                    if (!active) continue
                    add(
                        LiveMessage(
                            id = row.getString("id"),
                            senderId = row.getString("sender_id"),
                            body = row.optText("body").takeIf { it.isNotBlank() },
                            attachmentPath = row.optText("attachment_path").takeIf { it.isNotBlank() },
                            attachmentKind = row.optText("attachment_kind").takeIf { it.isNotBlank() },
                            createdAt = row.optString("created_at"),
                            deleteAfter = deleteAfter
                        )
                    )
                }
            }.asReversed()
        }
    }

    /**
     * Inserts one chat_messages row and returns its new id; return=representation with select=id
     * makes the server reply with an array holding just that id.
     */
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
            // JSONObject.put with a null value removes the key, so null optional arguments leave
            // their columns out of the insert.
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
            // An empty reply array throws here and fails the Result.
            json.getJSONObject(0).getString("id")
        }
    }

    /**
     * Result-returning, IO-dispatched wrapper around notifyPush.
     */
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

    /**
     * Blocking and throwing rather than suspending, so callers must already be off the main thread
     * and must handle failures themselves.
     */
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
                // message_id is added only when one is given.
                if (messageId != null) put("message_id", messageId)
            }
            .toString()
        read(connection("$baseUrl/functions/v1/send-push-notification", "POST", accessToken, payload))
    }

    /**
     * Streams a file into the chat-attachments bucket under requestId/uuid-name and returns that
     * object path, which createSignedAttachmentUrl later turns into a link.
     */
    suspend fun uploadChatAttachment(
        accessToken: String,
        requestId: String,
        fileName: String,
        mimeType: String,
        input: InputStream,
        contentLength: Long,
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // Both checks run before any network call; contentLength is the caller's figure, and
            // fixed-length streaming then requires exactly that many bytes to be written.
            require(mimeType in ALLOWED_CHAT_MIME_TYPES) { "Unsupported attachment type." }
            require(contentLength <= MAX_CHAT_ATTACHMENT_BYTES) { "Attachment file too large." }

            // Keeps only the last path segment and replaces other characters with '-', so
            // photos/My pic!.jpg becomes My-pic-.jpg; an empty result becomes attachment.
            val safeName = fileName.substringAfterLast('/').replace(Regex("[^a-zA-Z0-9._-]"), "-").ifBlank { "attachment" }
            // The random UUID prefix keeps two uploads with the same name apart, which matters
            // because x-upsert false refuses to overwrite.
            val path = "$requestId/${UUID.randomUUID()}-$safeName"
            val encodedPath = encodePath(path)
            // No body is passed to connection, so its output stream is still unopened and the
            // headers below can still be set.
            val upload = connection("$baseUrl/storage/v1/object/chat-attachments/$encodedPath", "POST", accessToken).apply {
                requestMethod = "POST"
                doOutput = true
                setFixedLengthStreamingMode(contentLength)
                setRequestProperty("Content-Type", mimeType)
                setRequestProperty("x-upsert", "false")
            }
            // Copies the caller's stream into the request; only the output stream is closed here,
            // not the input.
            upload.outputStream.use { output -> input.copyTo(output) }
            // read fetches the response, so a storage rejection, such as a duplicate object,
            // surfaces as a failed Result.
            read(upload)
            path
        }
    }

    /**
     * Asks storage for a link valid for 60 seconds and always returns an absolute URL.
     */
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
            // Accepts three spellings of the signed-link key, tried in this order.
            val signedPath = json.optString("signedURL").ifBlank {
                json.optString("signedUrl").ifBlank {
                    json.optString("signed_url")
                }
            }
            require(signedPath.isNotBlank()) { "Supabase did not return a signed attachment URL." }
            // A relative result is prefixed with baseUrl/storage/v1, adding a leading slash if
            // needed: object/sign/a.jpg?token=t becomes
            // baseUrl/storage/v1/object/sign/a.jpg?token=t.
            if (signedPath.startsWith("http://") || signedPath.startsWith("https://")) {
                signedPath
            } else {
                "$baseUrl/storage/v1${if (signedPath.startsWith("/")) signedPath else "/$signedPath"}"
            }
        }
    }

    /**
     * Calls the purge RPC for one request and ignores the response body.
     */
    suspend fun purgeExpiredChatMedia(accessToken: String, requestId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = JSONObject()
                .put("p_request_id", requestId)
                .toString()
            read(connection("$baseUrl/rest/v1/rpc/purge_expired_chat_media", "POST", accessToken, payload))
            Unit
        }
    }

    /**
     * Form encoding turns spaces into +, which fits query values; encodePath converts those to %20
     * for path segments.
     */
    internal fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    // Encodes each path segment separately so the separators survive.
    internal fun encodePath(value: String): String =
        value.split('/').joinToString("/") { encode(it).replace("+", "%20") }

    /**
     * Only these image and video types pass uploadChatAttachment's check; matching is exact, so a
     * type carrying parameters is refused.
     */
    internal val ALLOWED_CHAT_MIME_TYPES = setOf(
        "image/jpeg",
        "image/png",
        "image/webp",
        "image/gif",
        "image/heic",
        "image/heif",
        "video/mp4",
        "video/webm",
        "video/quicktime",
        "video/3gpp",
    )

    /**
     * Opens and configures a connection; with a body, opening outputStream and writing to it sends
     * the request here, so headers can no longer change afterwards.
     */
    internal fun connection(
        url: String,
        method: String,
        accessToken: String,
        body: String? = null,
        prefer: String? = null,
    ): HttpURLConnection {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Connecting may take at most 5 s and each read 8 s; a timeout throws and fails the
            // calling Result.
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

    /**
     * Returns the full response text as UTF-8 for 2xx codes and throws an IllegalStateException
     * otherwise.
     */
    internal fun read(connection: HttpURLConnection): String {
        return try {
            val code = connection.responseCode
            // Non-2xx bodies come from errorStream, which can be null; orEmpty then yields an
            // empty string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // Prefers the JSON message field, then hint; a reply of {"message":"JWT expired"}
                // throws JWT expired, while a non-JSON or empty body falls back to Live request
                // failed.
                val message = runCatching { JSONObject(raw).optString("message").ifBlank { JSONObject(raw).optString("hint") } }
                    .getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?: "Live request failed"
                error(message)
            }
            raw
        } finally {
            // Runs after success and failure alike, so each call releases its connection even when
            // error throws.
            connection.disconnect()
        }
    }
}
