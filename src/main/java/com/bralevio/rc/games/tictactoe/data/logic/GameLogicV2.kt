/*
 * Plays a square-board tic-tac-toe variant where a line of winCount marks wins, with the board
 * held as a matrix of player values and 0 for a free cell. initGame or setMatrix must run first,
 * because they create the board and set its size and win length. makeUserMove and makeAiMove write
 * marks and exchange moves as flat indices row * size + col. The AI move tries to finish its own
 * line, then blocks the user's, then picks a promising free cell, and falls back to a random free
 * cell. Every choice comes from the row, column and diagonal scans, which checkWinner also uses to
 * detect wins.
 */
package com.bralevio.rc.games.tictactoe.data.logic

import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType
import com.bralevio.rc.games.tictactoe.data.type.FieldType
import com.bralevio.rc.games.utils.Logger
import kotlin.random.Random

class GameLogicV2: Game() {

    /**
     * Indexed [row][col]; 0 marks a free cell, any other value is the value of the player who took
     * it.
     */
    private lateinit var matrixField: Array<IntArray>
    private var matrixSize = 0
    private var winCount = 0
    /**
     * Sentinel for "no cell"; GamePoint marks it invalid because both parts are negative.
     */
    private val emptyPoint: Pair<Int, Int> = -1 to -1

    /**
     * True only when no cell holds 0; checkWinner asks this only after it has found no winner.
     */
    private fun checkForDraw(): Boolean {
        return (0 until matrixSize).all { i ->
            (0 until matrixSize).all { j ->
                matrixField[i][j] != 0
            }
        }
    }

    /**
     * Priority: complete the AI's own line, else block the user's last missing cell, else a scored
     * free cell; the result is emptyPoint when no line can still be won.
     */
    private fun getAIPoint(): Pair<Int, Int> {
        val aiWinPoint: GamePoint = getPlayerWinPoint(aiPlayer)
        return if (aiWinPoint.valid)
            aiWinPoint.fieldPoint else {
            val playerWinPoint = getPlayerWinPoint(myPlayer)
            if (playerWinPoint.valid)
                playerWinPoint.fieldPoint else {
                    val movePoint = getMovePoint(aiPlayer)
                    movePoint.fieldPoint
                }
        }
    }

    /**
     * Gathers free cells from every line scan but skips any scan that returns matrixSize cells,
     * such as an untouched row, so wholly empty lines add nothing.
     */
    private fun getMovePoint(player: CrissCrossType): GamePoint {
        val list = mutableListOf<GamePoint>()

        for (i in 0 until matrixSize) {
            val pointsInLine = getPointsHorizontally(player, i)
            if (pointsInLine.size < matrixSize) {
                list.addAll(pointsInLine)
            }

            val pointsInColumn = getPointsVertically(player, i)
            if (pointsInColumn.size < matrixSize) {
                list.addAll(pointsInColumn)
            }

            val pointsInDiagonal = getPointsDiagonally(player, i)
            if (pointsInDiagonal.size < matrixSize) {
                list.addAll(pointsInDiagonal)
            }
        }

        val listWithValidFields = mutableListOf<GamePoint>()

        // Dummy entries from dead lines are dropped here.
        list.forEach { point ->
            if (point.valid) {
                listWithValidFields.add(point)
            }
        }

        return if (listWithValidFields.isNotEmpty()) {
            val listOfUnique: MutableList<GamePoint> = mutableListOf()
            // Merges duplicates by coordinate; pointsSet on the first copy counts how many lines
            // offered that cell, e.g. a free cell shared by a row and a column reaches 2.
            listWithValidFields.forEach { point ->
                val fieldPoint = point.fieldPoint
                val existedPoint = listOfUnique.find { point ->
                    point.fieldPoint.first == fieldPoint.first && point.fieldPoint.second == fieldPoint.second
                }
                if (existedPoint != null) {
                    existedPoint.pointsSet += 1
                } else {
                    listOfUnique.add(point)
                }
            }
            val listWithNearPoints: MutableList<GamePoint> = mutableListOf()
            listOfUnique.forEach { point ->
                if (point.pointsSet > 1) {
                    listWithNearPoints.add(point)
                }
            }
            // Cells offered by several lines are preferred; otherwise every cell appeared once, so
            // each valid cell is equally likely.
            if (listWithNearPoints.isNotEmpty()) {
                listWithNearPoints[Random.nextInt(0, listWithNearPoints.size)]
            } else {
                listWithValidFields[Random.nextInt(0, listWithValidFields.size)]
            }
        } else {
            val dummyPoint = GamePoint()
            dummyPoint.fieldPoint = emptyPoint
            dummyPoint
        }
    }

    /**
     * Picks at random among cells that would fill a viable run with no free cell left, which makes
     * it a win for player; e.g. row [X, 0, X] with winCount 3 yields only that row's column 1.
     */
    private fun getPlayerWinPoint(player: CrissCrossType): GamePoint {
        val dummyPoint = GamePoint()
        dummyPoint.fieldPoint = emptyPoint

        val list = mutableListOf<GamePoint>()
        for (i in 0 until matrixSize) {
            val pointsInLine = getPointsHorizontally(player, i)
            if (pointsInLine.size == 1 && pointsInLine[0].valid) {
                list.add(pointsInLine[0])
            }

            val pointsInColumn = getPointsVertically(player, i)
            if (pointsInColumn.size == 1 && pointsInColumn[0].valid) {
                list.add(pointsInColumn[0])
            }

            val pointsInDiagonal = getPointsDiagonally(player, i)
            if (pointsInDiagonal.size == 1 && pointsInDiagonal[0].valid) {
                list.add(pointsInDiagonal[0])
            }
        }
        // With no such line the dummy is the only candidate, so the result has valid false.
        if (list.isEmpty()) {
            list.add(dummyPoint)
        }
        return list[Random.nextInt(0, list.size)]
    }

    /**
     * Walks a closed loop of four diagonal legs from (0, colIndex): down-right to the right edge,
     * down-left to the bottom, up-left to the left edge, then up-right to the top, and scans a leg
     * only if the previous run stayed below winCount. For size 3 and colIndex 1 the legs are
     * (0,1)-(1,2), (1,2)-(2,1), (2,1)-(1,0), (1,0)-(0,1); colIndex 0 covers the main diagonal and
     * matrixSize - 1 the anti-diagonal.
     */
    private fun getPointsDiagonally(player: CrissCrossType, colIndex: Int): List<GamePoint> {
        var row = 0
        var col = colIndex
        val uniqueList = mutableListOf<Pair<Int, Int>>()
        val dummyPoint = GamePoint()
        dummyPoint.fieldPoint = emptyPoint

        Logger.logD("Check diagonal top-bottom ltr")
        // Diagonal TL:RB from top to bottom
        while (col < matrixSize) {
            // An opponent mark restarts the run, so only the run after the last blocking mark is
            // kept.
            if (matrixField[row][col] == 0 || matrixField[row][col] == player.value) {
                uniqueList.add(row to col)
            } else {
                uniqueList.clear()
            }
            // Breaking before the step keeps row and col on the leg's last cell.
            if (col + 1 >= matrixSize) break
            row+=1; col+=1
        }
        // Each following check continues from the last checked cell
        if (uniqueList.size < winCount) {
            uniqueList.clear()
            // Diagonal TR:LB from top to bottom
            while (row < matrixSize) {
                if (matrixField[row][col] == 0 || matrixField[row][col] == player.value) {
                    uniqueList.add(row to col)
                } else {
                    uniqueList.clear()
                }
                if (row + 1 >= matrixSize) break
                row+=1; col-=1
            }
        }

        if (uniqueList.size < winCount) {
            uniqueList.clear()
            // Diagonal TL:RB from bottom to top
            while (col >= 0) {
                if (matrixField[row][col] == 0 || matrixField[row][col] == player.value) {
                    uniqueList.add(row to col)
                } else {
                    uniqueList.clear()
                }
                if (col-1 < 0) break
                row-=1; col-=1
            }
        }

        if (uniqueList.size < winCount) {
            uniqueList.clear()
            // Diagonal TR:LB from bottom to top
            while (row>=0) {
                if (matrixField[row][col] == 0 || matrixField[row][col] == player.value) {
                    uniqueList.add(row to col)
                } else {
                    uniqueList.clear()
                }
                if (row-1 < 0) break
                row -=1; col+=1
            }
        }

        val listOfPoints = mutableListOf<GamePoint>()
        // Returns the run's free cells; an empty list means the run holds only this player's
        // marks, which checkWinner reads as a win.
        if (uniqueList.size >= winCount) {
            val listOfValuesInZeroFields = mutableListOf<Pair<Int, Int>>()
            for (item in uniqueList) {
                if (matrixField[item.first][item.second] == 0) {
                    listOfValuesInZeroFields.add(item)
                }
            }

            for (item in listOfValuesInZeroFields) {
                val point = GamePoint()
                point.fieldPoint = item
                listOfPoints.add(point)
            }
        } else {
            // A dead line gives a single invalid dummy, never an empty list.
            listOfPoints.add(dummyPoint)
        }
        return listOfPoints
    }

    /**
     * Scans one row and keeps the run of cells that are free or held by player after the last
     * opponent mark; the result follows the same rules as getPointsDiagonally.
     */
    private fun getPointsHorizontally(player: CrissCrossType, rowIndex: Int): List<GamePoint> {
        val uniqueList = mutableListOf<Pair<Int, Int>>()
        val dummyPoint = GamePoint()
        dummyPoint.fieldPoint = emptyPoint

        for (col in 0 until matrixSize) {
            if (matrixField[rowIndex][col] == 0 || matrixField[rowIndex][col] == player.value) {
                uniqueList.add(rowIndex to col)
            } else {
                uniqueList.clear()
                // Stops once the cells to the right cannot hold winCount; the run was just
                // cleared, so the row yields the dummy. E.g. with size 5 and winCount 4, an
                // opponent at col 1 leaves 3 cells and stops the scan.
                if (matrixSize - (col+1) < winCount) {
                    break
                }
            }
        }
        val listOfPoints = mutableListOf<GamePoint>()
        if (uniqueList.size >= winCount) {
            val listOfValuesInZeroFields = mutableListOf<Pair<Int, Int>>()
            for (item in uniqueList) {
                if (matrixField[item.first][item.second] == 0) {
                    listOfValuesInZeroFields.add(item)
                }
            }
            for (item in listOfValuesInZeroFields) {
                val point = GamePoint()
                point.fieldPoint = item
                listOfPoints.add(point)
            }
        } else {
            listOfPoints.add(dummyPoint)
        }
        return listOfPoints
    }

    /**
     * Column counterpart of getPointsHorizontally, with the same early stop and return rules.
     */
    private fun getPointsVertically(player: CrissCrossType, colIndex: Int): List<GamePoint> {
        val uniqueList = mutableListOf<Pair<Int, Int>>()
        val dummyPoint = GamePoint()
        dummyPoint.fieldPoint = emptyPoint

        for (row in 0 until matrixSize) {
            if (matrixField[row][colIndex] == 0 || matrixField[row][colIndex] == player.value) {
                uniqueList.add(row to colIndex)
            } else {
                uniqueList.clear()
                if (matrixSize - (row+1) < winCount) {
                    break
                }
            }
        }
        val listOfPoints = mutableListOf<GamePoint>()
        if (uniqueList.size >= winCount) {
            val listOfValuesInZeroFields = mutableListOf<Pair<Int, Int>>()
            for (item in uniqueList) {
                if (matrixField[item.first][item.second] == 0) {
                    listOfValuesInZeroFields.add(item)
                }
            }
            for (item in listOfValuesInZeroFields) {
                val point = GamePoint()
                point.fieldPoint = item
                listOfPoints.add(point)
            }
        } else {
            listOfPoints.add(dummyPoint)
        }
        return listOfPoints
    }

    /**
     * Writes the AI mark itself and returns the flat index; it needs at least one free cell, since
     * each miss simply retries.
     */
    private fun getRandomPoint(): Int {
        val rand = Random
        val col = rand.nextInt(matrixSize)
        val row = rand.nextInt(matrixSize)

        // Check if field is free
        return if (matrixField[row][col] == 0) {
            matrixField[row][col] = aiPlayer.value
            row * matrixSize + col
        } else {
            getRandomPoint()    // call this method recursively if can't find a free field
        }
    }

    /**
     * The AI is tested before the user at every step, so the AI is reported if both qualify.
     */
    override fun checkWinner(): CrissCrossType {
        // A line with enough of a player's marks and no free fields left means that player has won;
        // otherwise the game is a draw once every field is filled
        for (i in 0 until matrixSize) {
            if (getPointsHorizontally(aiPlayer, i).isEmpty()) {
                return aiPlayer
            }
            if (getPointsHorizontally(myPlayer, i).isEmpty()) {
                return myPlayer
            }

            if (getPointsVertically(aiPlayer, i).isEmpty()) {
                return aiPlayer
            }
            if (getPointsVertically(myPlayer, i).isEmpty()) {
                return myPlayer
            }

            if (getPointsDiagonally(aiPlayer, i).isEmpty()) {
                return aiPlayer
            }
            if (getPointsDiagonally(myPlayer, i).isEmpty()) {
                return myPlayer
            }
        }
        // Covers runs the line scans miss, e.g. with winCount 3 the row [X, X, X, O, 0] stops at
        // the O with a cleared run, but this pass still finds X's three.
        if (hasWinningRun(aiPlayer)) {
            return aiPlayer
        }
        if (hasWinningRun(myPlayer)) {
            return myPlayer
        }
        return if (checkForDraw()) {
            CrissCrossType.DRAW
        } else {
            CrissCrossType.NOTHING
        }
    }

    /**
     * Counts consecutive player marks from every cell in four directions (right, down, down-right,
     * down-left), capped at winCount; e.g. X at (0,2), (1,1), (2,0) reaches 3 from (0,2) along (1,
     * -1).
     */
    private fun hasWinningRun(player: CrissCrossType): Boolean {
        val directions = listOf(0 to 1, 1 to 0, 1 to 1, 1 to -1)
        for (row in 0 until matrixSize) {
            for (col in 0 until matrixSize) {
                for ((dRow, dCol) in directions) {
                    var count = 0
                    var r = row
                    var c = col
                    while (r in 0 until matrixSize && c in 0 until matrixSize &&
                        matrixField[r][c] == player.value && count < winCount) {
                        count++
                        r += dRow
                        c += dCol
                    }
                    if (count >= winCount) return true
                }
            }
        }
        return false
    }

    /**
     * Zeroes the existing board in place and keeps matrixSize and winCount.
     */
    fun clearMatrix() {
        for (i in 0 until matrixSize) {
            for (j in 0 until matrixSize) {
                matrixField[i][j] = 0
            }
        }
    }

    /**
     * Allocates a new board sized from type, replacing any array set through setMatrix.
     */
    override fun initGame(type: FieldType) {
        matrixSize = type.rowCount
        winCount = type.countToWin

        matrixField = Array(matrixSize) {
            IntArray(matrixSize)
        }
        for (i in 0 until matrixSize) {
            for (j in 0 until matrixSize) {
                matrixField[i][j] = 0
            }
        }
    }

    override fun makeAiMove(): Int {
        // makeUserMove sets aiMovement back to true.
        aiMovement = false
        val aiPoint = getAIPoint()
        // Checking only the row is enough because invalid points carry -1 in both parts. Example:
        // size 3 and point (2,1) return 2 * 3 + 1 = 7.
        return if (aiPoint.first != -1) {
            Logger.logD("Found the point to stop opponent from win")
            matrixField[aiPoint.first][aiPoint.second] = aiPlayer.value
            aiPoint.first * matrixSize + aiPoint.second
        } else {
            getRandomPoint()

        }
    }

    /**
     * Decodes the flat index, e.g. 7 on a size-3 board gives row 2, col 1; an occupied cell is
     * left unchanged and no error is raised.
     */
    override fun makeUserMove(position: Int) {
        aiMovement = true

        // Define the position
        val row = position/matrixSize
        val col = position%matrixSize

        // Fill the field
        if (matrixField[row][col] == 0) {
            matrixField[row][col] = myPlayer.value
        }
    }

    /**
     * Uses the given array itself as the board, so later changes on either side are shared; the
     * size comes from its row count, so the array should be square.
     */
    fun setMatrix(testMatrix: Array<IntArray>, countToWin: Int) {
        matrixField = testMatrix
        matrixSize = matrixField.size
        winCount = countToWin
    }
}
