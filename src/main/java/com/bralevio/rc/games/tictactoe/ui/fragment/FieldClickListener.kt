package com.bralevio.rc.games.tictactoe.ui.fragment

import com.bralevio.rc.games.tictactoe.data.viewmodel.TicTacGameViewModel

/**
 * A tap on a board cell is the user's move there.
 */
class FieldClickListener(private val viewModel: TicTacGameViewModel) : (Int) -> Unit {
    override fun invoke(position: Int) {
        viewModel.makeMoveAtPosition(position)
    }
}
