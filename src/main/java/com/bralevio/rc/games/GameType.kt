package com.bralevio.rc.games

/**
 * The games a player can pick from the games list.
 */
enum class GameType {
    TIC_TAC_TOE,
    GAME_OF_FIFTEEN
}
