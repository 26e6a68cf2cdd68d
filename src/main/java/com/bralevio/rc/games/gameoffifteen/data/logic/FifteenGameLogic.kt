/*
 * Keeps a square grid for the sliding-fifteen puzzle as an Int matrix, where the value emptyValue
 * marks the gap. The constructor fills the grid in solved order, and startNewGame scrambles it
 * with random valid moves sent through makeUserMove. Each move finds the gap, swaps it with one
 * neighbour and reports the two changed cells as flat row-major positions. checkCompletion
 * compares every cell with its solved value.
 */
package com.bralevio.rc.games.gameoffifteen.data.logic

import com.bralevio.rc.games.gameoffifteen.data.type.MoveType
import com.bralevio.rc.games.tictactoe.data.type.FieldType
import kotlin.random.Random

private const val gameSize = 4

class FifteenGameLogic {
    var fieldType: FieldType.UnlimitedField = FieldType.UnlimitedField(gameSize, 0)
    private val matrixSize = fieldType.rowCount
    /**
     * The solved value of cell (i, j) is its row-major position plus one, so the last cell holds
     * matrixSize squared.
     */
    var matrixField = Array(matrixSize) { IntArray(matrixSize) }
    /**
     * Cached gap coordinate. Each move method refreshes it with findEmptyPoint before use, so it
     * is only current right after that call.
     */
    private var emptyPoint: Pair<Int, Int> = Pair(-1, -1)
    /**
     * Tile value that stands for the gap. It equals the solved value of the last cell when the
     * field is gameSize wide.
     */
    private val emptyValue = gameSize*gameSize

    init {
        initGame()
    }

    /**
     * Scans rows in order for the gap and returns (-1, -1) when no cell holds emptyValue.
     */
    private fun findEmptyPoint(): Pair<Int, Int> {
        for (i in 0 until  matrixSize) {
            for(j in 0 until  matrixSize) {
                if (matrixField[i][j] == emptyValue) {
                    return Pair(i, j)
                }
            }
        }
        return Pair(-1, -1)
    }

    /**
     * fill the matrix
     */
    private fun initGame() {
        for (i in 0 until  matrixSize) {
            for(j in 0 until  matrixSize) {
                matrixField[i][j] = pointToPosition(Pair(i,j)) + 1
            }
        }
    }

    /**
     * Moves the empty tile from fromPoint to toPoint and returns both changed positions.
     */
    private fun makeMove(fromPoint: Pair<Int, Int>, toPoint: Pair<Int, Int>): List<Int> {
        // fromPoint is the gap. The neighbour's tile is copied into it before the neighbour is
        // overwritten, so this order keeps the tile.
        matrixField[fromPoint.first][fromPoint.second] = matrixField[toPoint.first][toPoint.second]
        matrixField[toPoint.first][toPoint.second] = emptyValue
        // Example on a 4-wide field: moving the gap from (1, 1) down to (2, 1) returns [5, 9].
        return listOf(pointToPosition(fromPoint), pointToPosition(toPoint))
    }

    private fun moveEmptyDown(): List<Int> {
        emptyPoint = findEmptyPoint()
        // A move off the edge changes nothing and returns an empty list, which callers treat as
        // the sign that nothing moved.
        if (emptyPoint.first+1 < matrixSize) {
            val newEmptyPos = Pair(emptyPoint.first+1, emptyPoint.second)
            return makeMove(emptyPoint, newEmptyPos)
        }
        return emptyList()
    }

    private fun moveEmptyLeft(): List<Int> {
        emptyPoint = findEmptyPoint()
        if (emptyPoint.second-1 >= 0) {
            val newEmptyPos = Pair(emptyPoint.first, emptyPoint.second-1)
            return makeMove(emptyPoint, newEmptyPos)
        }
        return emptyList()
    }

    private fun moveEmptyRight(): List<Int> {
        emptyPoint = findEmptyPoint()
        if (emptyPoint.second+1 < matrixSize) {
            val newEmptyPos = Pair(emptyPoint.first, emptyPoint.second+1)
            return makeMove(emptyPoint, newEmptyPos)
        }
        return emptyList()
    }

    private fun moveEmptyUp(): List<Int> {
        emptyPoint = findEmptyPoint()
        if (emptyPoint.first-1 >= 0) {
            val newEmptyPos = Pair(emptyPoint.first-1, emptyPoint.second)
            return makeMove(emptyPoint, newEmptyPos)
        }
        return emptyList()
    }

    /**
     * Maps 0 to 3 onto directions; any other value falls through to MOVE_RIGHT.
     */
    private fun moveTypeFromValue(value: Int): MoveType{
        return when(value) {
            0 -> MoveType.MOVE_UP
            1 -> MoveType.MOVE_DOWN
            2 -> MoveType.MOVE_LEFT
            else -> MoveType.MOVE_RIGHT
        }
    }

    /**
     * Only moves that changed the field count against movesCount. A blocked move recurses with the
     * same count, so the scramble ends after exactly movesCount real moves.
     */
    private fun shuffleField(movesCount: Int) {
        if(movesCount == 0) {
            return
        }
        if(makeUserMove(moveTypeFromValue(Random.nextInt(4))).isEmpty()) {
            shuffleField(movesCount)
        } else {
            shuffleField(movesCount-1)
        }
    }

    /**
     * Stops at the first cell that does not hold its row-major position plus one.
     */
    fun checkCompletion() :Boolean{
        for (i in 0 until  matrixSize) {
            for(j in 0 until  matrixSize) {
                if (matrixField[i][j] != pointToPosition(Pair(i,j)) + 1) {
                    return false
                }
            }
        }
        return true
    }
    fun makeUserMove(movement: MoveType): List<Int> {
        return when (movement) {
            MoveType.MOVE_UP -> moveEmptyUp()
            MoveType.MOVE_DOWN -> moveEmptyDown()
            MoveType.MOVE_LEFT -> moveEmptyLeft()
            MoveType.MOVE_RIGHT -> moveEmptyRight()
        }
    }

    /**
     * Row-major flattening: (2, 3) on a 4-wide field gives 2*4+3 = 11.
     */
    private fun pointToPosition(point: Pair<Int, Int>): Int{
        return point.first*matrixSize + point.second
    }

    /**
     * Scrambles from whatever state the field is in, using 200 valid moves. Every step is a legal
     * slide that can be undone, so the result stays reachable from the solved order.
     */
    fun startNewGame() {
        shuffleField(200)
    }
}
