/*
 * Connects the fifteen-puzzle UI to FifteenGameRepo. Each request or check method calls the repo
 * synchronously and writes the result to a private MutableLiveData. The UI reads only the
 * read-only LiveData views of these values. Because every update uses value, the methods must run
 * on the main thread. startGame resets the game in the repo before it signals observers, so anyone
 * reacting to startGameLiveData sees the new game.
 */
package com.bralevio.rc.games.gameoffifteen.viewmodel

import android.view.MotionEvent
import android.view.View

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.bralevio.rc.games.gameoffifteen.data.repo.FifteenGameRepo
import com.bralevio.rc.games.tictactoe.data.type.FieldType
import com.bralevio.rc.games.viewmodel.BaseViewModel

class FifteenGameViewModel(private val gameRepo: FifteenGameRepo) : BaseViewModel() {

    private val _fieldTypeLiveData = MutableLiveData<FieldType>()
    private val _fieldLiveData = MutableLiveData<Array<IntArray>>()
    private val _startGameLiveData = MutableLiveData<Unit>()
    private val _movementLiveData = MutableLiveData<List<Int>>()
    private val _completionLiveData = MutableLiveData<Boolean>()
    private val _gameInProgressLiveData = MutableLiveData<Boolean>()
    private val _dialogStyleLiveData = MutableLiveData<Int>()

    fun startGame() {
        gameRepo.startGame()
        // Unit carries no data and only announces that a new game has started.
        _startGameLiveData.value = Unit
    }

    fun checkCompletion() {
        // Both this and checkInProgress ask the repo about completion, so they always publish
        // opposite values for the same board.
        _completionLiveData.value = gameRepo.checkCompletion()
    }

    /**
     * The negation of checkCompletion(): a game is in progress while the board is unsolved.
     */
    fun checkInProgress() {
        _gameInProgressLiveData.value = !gameRepo.checkCompletion()
    }

    /**
     * Exposed as LiveData so observers cannot push values back in.
     */
    val completionLiveData: LiveData<Boolean> = _completionLiveData
    val dialogStyleLiveData: LiveData<Int> = _dialogStyleLiveData
    val fieldLiveData: LiveData<Array<IntArray>> = _fieldLiveData
    val gameInProgressLiveData: LiveData<Boolean> = _gameInProgressLiveData
    fun getLocalizedString(stringID: Int): String = gameRepo.getLocalizedString(stringID)
    val movementLiveData: LiveData<List<Int>> = _movementLiveData
    val startGameLiveData: LiveData<Unit> = _startGameLiveData
    val fieldTypeLiveData: LiveData<FieldType> = _fieldTypeLiveData

    fun getTranslation(view: View?) {
        // The repo's result is not published to any LiveData here.
        gameRepo.getTranslation(view)
    }

    fun makeMove(event: MotionEvent) {
        // Every touch event is forwarded, and whatever list the repo returns becomes the new
        // movement value.
        _movementLiveData.value = gameRepo.makeMove(event)
    }

    fun requestDialogStyle() {
        _dialogStyleLiveData.value = gameRepo.requestDialogStyle()
    }

    fun requestField() {
        // Observers receive the board as the repo returns it.
        _fieldLiveData.value = gameRepo.field()
    }

    fun requestFieldType() {
        _fieldTypeLiveData.value = gameRepo.fieldType
    }
}
