/*
 * Tests the fifteen-puzzle view model fetched from the games' Kodein container. The tests drive
 * moves with synthesized touch down/up pairs and read results from its LiveData fields.
 */
package com.bralevio.rc.games.gameoffifteen

import android.view.MotionEvent
import com.bralevio.rc.games.SollavoGames
import com.bralevio.rc.games.gameoffifteen.viewmodel.FifteenGameViewModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.instance
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FifteenGameTest {
    private lateinit var viewModel: FifteenGameViewModel

    @Before
    fun setUp() {
        // SollavoApplication has set the games up
        viewModel = SollavoGames.di.direct.instance()
    }

    /**
     * Both events use y = 100, so only the x distance sets the direction. From 100 to 300 is +200,
     * which is a swipe to the right.
     */
    private fun swipe(fromX: Float, toX: Float) {
        viewModel.makeMove(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100f, 0))
        viewModel.makeMove(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 100f, 0))
    }

    @Test
    fun swipeSlidesTheTileBesideTheBlankAndTheSolvedBoardIsReported() {
        viewModel.requestField()
        // The assertions below read this same array after the moves, so they depend on makeMove
        // changing it in place.
        val field = viewModel.fieldLiveData.value!!

        swipe(100f, 300f) // finger to the right: tile 15 slides right into the blank
        assertEquals(listOf(15, 14), viewModel.movementLiveData.value)
        // The blank is stored as 16. The requested board starts solved, with 15 at [3][2] and the
        // blank at [3][3], and one right swipe swaps them.
        assertEquals(15, field[3][3])
        assertEquals(16, field[3][2])
        viewModel.checkCompletion()
        assertEquals(false, viewModel.completionLiveData.value)

        // The reverse swipe swaps them back, giving the solved board again, so completion turns
        // true.
        swipe(300f, 100f) // and back to the left
        viewModel.checkCompletion()
        assertEquals(true, viewModel.completionLiveData.value)
    }

    @Test
    fun gameIsInProgressOnlyWhileTheBoardIsUnsolved() {
        // Before startGame the check reports false. After startGame it reports true.
        viewModel.checkInProgress()
        assertEquals(false, viewModel.gameInProgressLiveData.value)
        viewModel.startGame()
        viewModel.checkInProgress()
        assertEquals(true, viewModel.gameInProgressLiveData.value)
    }
}
