package com.sollavo.v2.models.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.sollavo.v2.presenters.ChatRepository

/**
 * Builds the chat screen's ChatViewModel over the given repository.
 */
class ChatViewModelFactory(private val repository: ChatRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return ChatViewModel(repository) as T
    }
}
