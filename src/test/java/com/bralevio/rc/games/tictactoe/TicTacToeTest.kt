/*
 * Plays a full tic-tac-toe game through the fragment's UI and checks the end dialog's title
 * against the winner worked out from the drawn cells. It also checks GameLogicV2's winner
 * detection on two 5×5 matrices.
 */
package com.bralevio.rc.games.tictactoe

import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.rc.games.R
import com.bralevio.rc.games.tictactoe.data.logic.Game
import com.bralevio.rc.games.tictactoe.data.logic.GameLogicV2
import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType
import com.bralevio.rc.games.tictactoe.ui.fragment.TicTacToeFragment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp") // tall enough for all 9 cells to be laid out
class TicTacToeTest {

    @Test
    fun playsAgainstTheComputerUntilALineOfThreeEndsTheGame() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, TicTacToeFragment.newInstance()).commitNow()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        activity.findViewById<TextView>(R.id.startGame).performClick()
        looper.idle()
        val field = activity.findViewById<RecyclerView>(R.id.gameField)
        // findViewHolderForAdapterPosition gives null for a cell that is not laid out, so the !!
        // fails unless all 9 cells fit on the screen.
        fun cell(i: Int) = field.findViewHolderForAdapterPosition(i)!!.itemView
        // Each cell is encoded as the resource id of its image, or 0 when it has no drawable. The
        // cross and nought resource ids below are compared against these values.
        fun board() = IntArray(9) {
            cell(it).findViewById<ImageView>(R.id.imageType).drawable?.let { d -> shadowOf(d).createdFromResId } ?: 0
        }
        val cross = CrissCrossType.CROSS.imgSource
        val nought = CrissCrossType.NOUGHT.imgSource

        // Each round, the player puts a cross on the first free cell. The loop stops once a dialog
        // appears, which marks the end of the game.
        while (ShadowDialog.getLatestDialog() == null) {
            val before = board()
            val free = before.indexOf(0)
            cell(free).findViewById<android.view.View>(R.id.gameTypeCard).performClick()
            // Advancing the looper's clock by 2 s runs the computer's reply, which is posted 1 s
            // later.
            looper.idleFor(Duration.ofSeconds(2)) // the computer answers after 1 s
            val after = board()
            assertEquals(cross, after[free])
            // If the player's move did not end the game, the computer must have added exactly one
            // nought.
            if (ShadowDialog.getLatestDialog() == null) {
                assertEquals(before.count { it == nought } + 1, after.count { it == nought })
            }
        }

        val b = board()
        // The 24 indices are chunked into 8 triples: three rows, three columns and two diagonals.
        // The first triple whose cells are non-empty and all equal is the winning line.
        val line = listOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 0, 3, 6, 1, 4, 7, 2, 5, 8, 0, 4, 8, 2, 4, 6)
            .chunked(3).firstOrNull { (p, q, r) -> b[p] != 0 && b[p] == b[q] && b[q] == b[r] }
        val winner = when {
            // No line means a draw. That is only accepted when no cell is 0, i.e. indexOf gives
            // -1.
            line == null -> "Friendship".also { assertEquals(-1, b.indexOf(0)) }
            b[line[0]] == cross -> "Cross"
            else -> "Nought"
        }
        val title = ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)
        assertEquals("Winner: $winner", title.text.toString())
    }

    @Test
    fun fourOnTheLowerAntiDiagonalsWinOnTheMediumBoard() {
        val x = Game.playerX
        val o = Game.playerO
        val game = GameLogicV2()
        // The crosses sit at (0,3), (1,2), (2,1) and (3,0), where row + column = 3. That is four
        // cells on one anti-diagonal. The nought at (2,3) is off that line.
        game.setMatrix(
            arrayOf(
                intArrayOf(0, 0, 0, x, 0),
                intArrayOf(0, 0, x, 0, 0),
                intArrayOf(0, x, 0, o, 0),
                intArrayOf(x, 0, 0, 0, 0),
                intArrayOf(0, 0, 0, 0, 0)
            ), 4
        )
        assertEquals(CrissCrossType.CROSS, game.checkWinner())
    }

    @Test
    fun fourInARowWinOnTheMediumBoardBeforeAFreeOrAnOpponentCell() {
        val x = Game.playerX
        val o = Game.playerO
        // The fifth cell after four crosses in row 1 is tried free (0) and held by a nought. Both
        // must still give CROSS.
        for (end in intArrayOf(0, o)) {
            val game = GameLogicV2()
            game.setMatrix(
                arrayOf(
                    intArrayOf(0, 0, 0, 0, 0),
                    intArrayOf(x, x, x, x, end),
                    intArrayOf(0, o, 0, o, 0),
                    intArrayOf(0, 0, o, 0, 0),
                    intArrayOf(0, 0, 0, 0, 0)
                ), 4
            )
            assertEquals(CrissCrossType.CROSS, game.checkWinner())
        }
    }
}
