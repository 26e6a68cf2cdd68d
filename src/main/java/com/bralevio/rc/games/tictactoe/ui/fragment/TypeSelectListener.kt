package com.bralevio.rc.games.tictactoe.ui.fragment

import com.bralevio.rc.games.tictactoe.data.type.FieldType
import com.bralevio.rc.games.tictactoe.data.viewmodel.TicTacGameViewModel

/**
 * A picked board type applies at once between games, else from the next game: redrawing during a
 * round would pair the running board with the new type.
 */
class TypeSelectListener(private val viewModel: TicTacGameViewModel) : (FieldType) -> Unit {
    override fun invoke(type: FieldType) {
        viewModel.handleGameType(type)
        if (viewModel.finishGameLiveData.value == true) {
            viewModel.drawField()
        }
        // Rebinds the list, so only the picked type stays highlighted.
        viewModel.requestFieldTypes()
    }
}
