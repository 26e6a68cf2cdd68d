/*
 * Links Android views to the puzzle logic. It turns a touch gesture into a MoveType and passes it
 * to FifteenGameLogic, and it exposes the logic's grid, field type and completion check along with
 * the theme and localization helpers. A gesture needs an ACTION_DOWN before the matching
 * ACTION_UP, because the down event stores the start coordinates that the up event measures from.
 */
package com.bralevio.rc.games.gameoffifteen.data.repo

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bralevio.rc.games.extension.localize
import com.bralevio.rc.games.gameoffifteen.data.logic.FifteenGameLogic
import com.bralevio.rc.games.gameoffifteen.data.type.MoveType
import com.bralevio.rc.games.tictactoe.data.type.FieldType
import com.bralevio.rc.games.utils.GameTheme
import com.bralevio.rc.games.utils.LocalizationString
import com.bralevio.rc.games.utils.Logger

class FifteenGameRepo(private val fifteenGameLogic: FifteenGameLogic, private val gameTheme: GameTheme, private val localization: LocalizationString) {
    /**
     * Raw screen coordinates of the last ACTION_DOWN; they are kept between events.
     */
    private var startRawX = 0f
    private var startRawY = 0f
    /**
     * Walks the view tree depth-first and localizes each TextView. A null view is only logged,
     * since neither type check matches it.
     */
    fun getTranslation(view: View?) {
        if (view == null) Logger.logE("Could not localize content:  Got null.")
        if (view is ViewGroup) {
            for (i in 0 until view.getChildCount()) {
                getTranslation(view.getChildAt(i))
            }
        }
        if (view is TextView) {
            view.localize(localization)
        }
    }

    fun makeMove(event: MotionEvent): List<Int> {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startRawX = event.rawX
                startRawY = event.rawY
            }

            // Example: a start of (300, 500) and an end of (100, 520) give x = 200 and y = -20.
            // The horizontal branch wins, and because x > 0 (the finger moved left) it yields
            // MOVE_RIGHT in a left-to-right locale, so the tile right of the gap slides left.
            MotionEvent.ACTION_UP -> {
                val finishRawX = event.rawX
                val finishRawY = event.rawY

                // Calculate the difference.
                val x = startRawX - finishRawX
                val y = startRawY - finishRawY

                val direction: MoveType
                // When |x| equals |y|, the vertical branch is taken.
                if (Math.abs(x) > Math.abs(y)) {
                    Logger.logD("Vertical move")
                    direction = if (x > 0) {
                        // Right-to-left locales swap the two horizontal directions.
                        if(localization.isRtlLocale()) MoveType.MOVE_LEFT else MoveType.MOVE_RIGHT
                    } else {
                        if (localization.isRtlLocale()) MoveType.MOVE_RIGHT else MoveType.MOVE_LEFT
                    }
                } else {
                    Logger.logD("Horizontal move")
                    // An upward swipe (y > 0) moves the gap down, so the tile below it slides up.
                    direction = if (y > 0) MoveType.MOVE_DOWN else MoveType.MOVE_UP
                }
                return handleMove(direction)
            }
        }
        // Any other action, including ACTION_MOVE, makes no move and returns an empty list.
        return emptyList()
    }

    private fun handleMove(move: MoveType): List<Int> {
        return fifteenGameLogic.makeUserMove(move)
    }

    fun checkCompletion(): Boolean {
        return fifteenGameLogic.checkCompletion()
    }

    /**
     * Returns the logic's own array, so later moves show up in it without calling this again.
     */
    fun field(): Array<IntArray>{
        return fifteenGameLogic.matrixField
    }

    val fieldType: FieldType get() {
        return fifteenGameLogic.fieldType
    }

    fun getLocalizedString(stringID: Int): String {
        return localization.getLocalizedString(stringID)
    }

    fun requestDialogStyle(): Int {
        return gameTheme.requestDialogStyle()
    }

    fun startGame() {
        fifteenGameLogic.startNewGame()
    }
}
