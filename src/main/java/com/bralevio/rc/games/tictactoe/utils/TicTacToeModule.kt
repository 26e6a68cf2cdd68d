package com.bralevio.rc.games.tictactoe.utils

import com.bralevio.rc.games.tictactoe.data.logic.Game
import com.bralevio.rc.games.tictactoe.data.logic.GameLogicV2
import com.bralevio.rc.games.tictactoe.data.repository.TicTacRepo
import com.bralevio.rc.games.tictactoe.data.viewmodel.TicTacGameViewModel
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.provider

object TicTacToeModule {
    /**
     * Providers: every screen gets its own view model, repository and game. A shared view model
     * would replay the last round's LiveData values to a new screen.
     */
    val ticTacModule = DI.Module("ticTacModule") {
        bind<Game>() with provider { GameLogicV2() }
        bind<TicTacRepo>() with provider { TicTacRepo(instance(), instance(), instance()) }
        bind<TicTacGameViewModel>() with provider { TicTacGameViewModel(instance()) }
    }
}
