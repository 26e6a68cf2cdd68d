/*
 * Holds one candidate board cell and the number of lines that offered it.
 */
package com.bralevio.rc.games.tictactoe.data.logic

data class GamePoint(
    var pointsSet: Int = 1,
    var valid: Boolean = false,
    var nearPoints: Int = 0
) {
    /**
     * Setting this recomputes valid; as a body property it stays outside equals and copy.
     */
    var fieldPoint: Pair<Int, Int> = -1 to -1
        set(value) {
            valid = value.first >= 0 && value.second >= 0
            field = value
        }

    override fun toString(): String {
        return "fieldPoint=$fieldPoint, pointsSet=$pointsSet, valid=$valid, nearPoints=$nearPoints"
    }
}
