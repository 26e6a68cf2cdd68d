/*
 * Registers the game-of-fifteen logic, repository and view model with Kodein as providers, so each
 * lookup builds a new object. FifteenGameViewModel receives a FifteenGameRepo, and the repo is
 * built from three instances resolved from the container.
 */
package com.bralevio.rc.games.gameoffifteen.utils

import com.bralevio.rc.games.gameoffifteen.data.logic.FifteenGameLogic
import com.bralevio.rc.games.gameoffifteen.data.repo.FifteenGameRepo
import com.bralevio.rc.games.gameoffifteen.viewmodel.FifteenGameViewModel
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.provider

object FifteenGameModule {
    /**
     * Providers: every screen gets its own board.
     */
    val fifteenGameModule = DI.Module("fifteenGameModule") {
        bind<FifteenGameLogic>() with provider { FifteenGameLogic() }
        bind<FifteenGameRepo>() with provider { FifteenGameRepo(instance(), instance(), instance()) }
        bind<FifteenGameViewModel>() with provider { FifteenGameViewModel(instance()) }
    }
}
