/*
 * Singleton function that returns a game's nullable id, for wherever a (LiveGame) -> String? is
 * expected.
 */
package com.prirozo.supplier

internal object GameListIdSelector :
    (LiveGame) -> String? {
    override fun invoke(it: LiveGame) =
        it.id
}
