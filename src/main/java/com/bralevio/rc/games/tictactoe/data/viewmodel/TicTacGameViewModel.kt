/*
 * Connects the game screen to TicTacRepo: each action calls the repository and publishes the
 * result through its own LiveData. Choose the field type and player first, then call startGame.
 * startGame draws the board, marks the game as running and, when the AI holds CROSS, starts the AI
 * move. AI moves run in a coroutine that first signals that the AI is thinking, then posts the
 * chosen cell after one second. Winner and game-finished checks are separate calls that the UI
 * triggers after moves.
 */
package com.bralevio.rc.games.tictactoe.data.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.bralevio.rc.games.tictactoe.data.repository.TicTacRepo
import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType
import com.bralevio.rc.games.tictactoe.data.type.FieldType
import com.bralevio.rc.games.utils.GameTheme
import com.bralevio.rc.games.viewmodel.BaseViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TicTacGameViewModel(private val repository: TicTacRepo) : BaseViewModel() {

    private val fieldTypesLD = MutableLiveData<ArrayList<FieldType>>()
    private val _startGameLiveData =
        MutableLiveData<Pair<FieldType, ArrayList<CrissCrossType>>>()
    val startGameLiveData: LiveData<Pair<FieldType, ArrayList<CrissCrossType>>> =
        _startGameLiveData

    private val _aiMoveLiveData = MutableLiveData<Int>()
    private val _aiMovementLiveData = MutableLiveData<Unit>()

    private val _mainColorLiveData = MutableLiveData<GameTheme>()
    private val _userMoveLiveData = MutableLiveData<Int>()
    private val _winnerLiveData = MutableLiveData<CrissCrossType>()
    private val _startLiveData = MutableLiveData<Boolean>()

    private val _finishGameLiveData = MutableLiveData<Boolean>()

    val aiMoveLiveData: LiveData<Int> get() {
        return _aiMoveLiveData
    }

    val aiMovementLiveData: LiveData<Unit> get() {
        return _aiMovementLiveData
    }

    val winnerLiveData: LiveData<CrissCrossType> get() {
        return _winnerLiveData
    }

    val finishGameLiveData: LiveData<Boolean> = _finishGameLiveData

    val fieldTypeLiveData: LiveData<ArrayList<FieldType>> = fieldTypesLD

    val mainColorLiveData: LiveData<GameTheme> = _mainColorLiveData

    fun drawField() {
        // Publishes the current type together with its board; if the game is still running this is
        // the same board as before.
        _startGameLiveData.value = repository.currentType to repository.createField(repository.currentType)
    }

    fun requestColorPalette() {
        _mainColorLiveData.value = repository.gameTheme
    }

    fun startGame() {
        drawField()
        // Cleared after drawField so that the board was rebuilt only if the previous game had
        // finished.
        repository.gameFinished = false
        // CROSS moves first: when the AI holds CROSS it is enabled and moves, and startLiveData
        // becomes false; otherwise true, meaning the user opens.
        _startLiveData.value = if (repository.getAiPlayer() == CrissCrossType.CROSS) {
            repository.setAiMove(true)
            makeAiMove()
            false
        } else {
            true
        }
    }

    val startLiveData: LiveData<Boolean> = _startLiveData

    fun handleGameType(type: FieldType) {
        // Only the old type is deselected; the new type's selected flag is left for the caller to
        // set.
        repository.currentType.selected = false
        repository.currentType = type
    }

    fun checkWinner() {
        _winnerLiveData.value = repository.checkWinner()
    }

    fun checkGameFinished() {
        // This reflects the most recent checkWinner call.
        _finishGameLiveData.value = repository.gameFinished
    }

    val userMoveLiveData: LiveData<Int> = _userMoveLiveData

    fun getLocalizedString(stringID: Int) = repository.getLocalizedString(stringID)

    fun selectPlayer(player: CrissCrossType) {
       repository.setPlayer(player)
    }



    fun requestFieldTypes() {
        fieldTypesLD.value = repository.getFieldTypes()
    }

    /**
     * Runs only while aiMovement is true: it emits Unit so the UI can show a waiting state, waits
     * 1000 ms, then publishes the index of the AI's cell.
     */
    fun makeAiMove() = launch {
        if(repository.aiMovement) {
            _aiMovementLiveData.value = Unit
            delay(1000)
            _aiMoveLiveData.value = repository.makeAIMove()
        }
    }


    fun makeMoveAtPosition(position: Int) {
        // Emits the position when the move is accepted, or -1 when the cell was already taken.
        _userMoveLiveData.value = repository.makeMoveAtPosition(position)
    }

}
