/*
 * Adds a game on the server and mirrors the outcome in Compose state. On success the returned game
 * is inserted at the top of the list, the name field is cleared and syncMessage is updated. On
 * failure syncMessage shows the error's message, or a fallback when that message is null.
 */
package com.prirozo.supplier

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun gameListAddGame(
    accessToken: String,
    name: String,
    games: SnapshotStateList<LiveGame>,
    newGameName: MutableState<String>,
    syncMessage: MutableState<String>
) {

    val result =
        SupabaseGames.addGame(
            accessToken = accessToken,
            name = name
        )

    if (result.isSuccess) {

        games.add(
            0,
            result.getOrThrow()
        )

        newGameName.value = ""
        syncMessage.value =
            "Game added live"
    }

    result.exceptionOrNull()?.let { error ->
        syncMessage.value =
            error.message
                ?: "Could not add game"
    }
}
