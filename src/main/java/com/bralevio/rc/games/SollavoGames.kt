/*
 * Builds the library's single dependency container from the tic-tac-toe and fifteen-game modules,
 * a theme wrapper and the caller's localization source. initialize must run before anything reads
 * di, because reading the lateinit field earlier throws.
 */
package com.bralevio.rc.games

import android.content.Context
import com.bralevio.rc.games.gameoffifteen.utils.FifteenGameModule
import com.bralevio.rc.games.tictactoe.utils.TicTacToeModule
import com.bralevio.rc.games.utils.GameTheme
import com.bralevio.rc.games.utils.LocalizationString
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.singleton

object SollavoGames {
    var initialized = false
    lateinit var di: DI

    @JvmStatic
    fun initialize(
        context: Context,
        localization: LocalizationString
    ) {
        // Later calls are ignored, so the first context and localization passed stay bound.
        if (!initialized) {
            di =
                DI {
                    import(TicTacToeModule.ticTacModule)
                    import(FifteenGameModule.fifteenGameModule)
                    bind<GameTheme>() with singleton { GameTheme(context.theme) }
                    bind<LocalizationString>() with singleton { localization }
                }
            initialized = true
        }
    }
}
