/*
 * Keeps the board as a flat list of CrissCrossType cells and mirrors every move into the Game
 * object, which picks AI moves and decides the winner. createField builds a fresh board only once
 * gameFinished is true, and checkWinner is what sets that flag again. The class also localizes
 * view trees and passes the player and AI settings through to Game.
 */
package com.bralevio.rc.games.tictactoe.data.repository

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bralevio.rc.games.extension.localize
import com.bralevio.rc.games.tictactoe.data.logic.Game
import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType
import com.bralevio.rc.games.tictactoe.data.type.FieldType
import com.bralevio.rc.games.utils.GameTheme
import com.bralevio.rc.games.utils.LocalizationString
import com.bralevio.rc.games.utils.Logger

class TicTacRepo(
    private val game: Game,
    private val localization: LocalizationString,
    val gameTheme: GameTheme
) {

    private var crissCrossList = arrayListOf<CrissCrossType>()
    var currentType: FieldType = FieldType.ClassicField
    var gameFinished = true

    init {
        Logger.logD("Init new repository")
    }

    fun createField(type: FieldType): ArrayList<CrissCrossType> {
        // While a game is running the existing list is returned unchanged and Game is not
        // re-initialised.
        if (gameFinished) {

            // The board is square: ClassicField gives 3*3 = 9 cells, LargeField 7*7 = 49.
            val fieldSize: Int = (type.rowCount * type.rowCount)

            game.initGame(type)
            crissCrossList.clear()
            for (i in 0 until fieldSize)
                crissCrossList.add(CrissCrossType.NOTHING)
        }

        return crissCrossList
    }

    fun getTranslation(view: View?) {
        if (view == null) {
            // A null view is only logged; both type checks below then fail, so nothing else
            // happens.
            Logger.logE("Could not localize content:  Got null.")
        }

        // Walks the view tree depth-first, so every TextView nested at any level gets localized.
        if (view is ViewGroup) {
            for (idx in 0 until view.childCount) {
                getTranslation(view.getChildAt(idx))
            }
        }
        if (view is TextView) {
            view.localize(localization)
        }
    }

    fun makeAIMove(): Int {
        val move = game.makeAiMove()
        // The index chosen by Game is written into the local list so the board and Game stay in
        // step.
        crissCrossList[move] = game.aiPlayer
        return move

    }

    fun makeMoveAtPosition(position: Int): Int {

        var returnPosition = position
        // A cell is free only if it holds neither player's mark; for an occupied cell the result
        // is -1 and Game is not told about the move.
        if (crissCrossList[position] != game.myPlayer && crissCrossList[position] != game.aiPlayer) {
            crissCrossList[position] = game.myPlayer
            game.makeUserMove(position)
        } else {
            returnPosition = -1
        }

        return returnPosition
    }


    fun checkWinner(): CrissCrossType {
        val currentWinner = game.checkWinner()

        // Any result other than NOTHING ends the game, which lets the next createField build a new
        // board.
        gameFinished = currentWinner != CrissCrossType.NOTHING

        return currentWinner
    }

    fun getLocalizedString(stringID: Int) = localization.getLocalizedString(stringID)

    /**
     * UnlimitedField is not part of this list.
     */
    fun getFieldTypes(): ArrayList<FieldType> {
        return arrayListOf(
            FieldType.ClassicField,
            FieldType.MediumField,
            FieldType.LargeField
        )
    }

    fun setPlayer(player: CrissCrossType) {
        game.myPlayer = player
    }

    fun getAiPlayer() = game.aiPlayer

    val aiMovement: Boolean
        get() {
            return game.aiMovement
        }

    fun setAiMove(aiMove: Boolean) {
        game.aiMovement = aiMove
    }

}
