/*
 * Gives view models a coroutine scope on the main dispatcher. Its supervisor job is cancelled when
 * the view model is cleared, which stops every coroutine launched in that scope.
 */
package com.bralevio.rc.games.viewmodel

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

open class BaseViewModel : ViewModel(), CoroutineScope {
    private val appJob: CompletableJob = SupervisorJob()

    override fun onCleared() {
        super.onCleared()
        appJob.cancel()
    }

    override val coroutineContext: CoroutineContext get() = Dispatchers.Main + appJob
}
