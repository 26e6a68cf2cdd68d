package com.bralevio.rc.games.tictactoe.data.type

import com.bralevio.rc.games.R
import com.bralevio.rc.games.tictactoe.data.logic.Game

/**
 * A cell's mark or a round's result. value is the mark kept in the board matrix (0 = free cell),
 * imgSource the image of the mark (0 = none).
 */
enum class CrissCrossType(val value: Int, val imgSource: Int) {
    NOTHING(0, 0),
    DRAW(-1, 0),
    CROSS(Game.playerX, R.drawable.ic_game_cross),
    NOUGHT(Game.playerO, R.drawable.ic_game_nought)
}
