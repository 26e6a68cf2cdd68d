/*
 * Base for tic-tac-toe game logic. It tracks which side the user and the AI play and declares the
 * setup, move and winner methods that subclasses implement.
 */
package com.bralevio.rc.games.tictactoe.data.logic

import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType
import com.bralevio.rc.games.tictactoe.data.type.FieldType

abstract class Game {

    var aiMovement = false
    var aiPlayer = CrissCrossType.NOUGHT
    var myPlayer: CrissCrossType = CrissCrossType.CROSS
        set(value) {
            field = value
            // Choosing CROSS for myPlayer sets aiPlayer to NOUGHT, and any other value sets
            // aiPlayer to CROSS.
            aiPlayer = if (value == CrissCrossType.CROSS) CrissCrossType.NOUGHT else CrissCrossType.CROSS
        }

    abstract fun checkWinner(): CrissCrossType

    abstract fun initGame(type: FieldType)

    abstract fun makeUserMove(position: Int)

    abstract fun makeAiMove(): Int

    companion object {
        const val playerX = 1
        const val playerO = 2
    }
}
