package com.sollavo.v2.models.chat

import android.os.Looper
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoClient
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.StandInTest
import com.sollavo.v2.presenters.ChatRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChatTest : StandInTest() {

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun chatOfCurrentStation(): Pair<ChatViewModel, com.sollavo.v2.adapter.ChatAdapter> {
        val viewModel = ChatViewModel(ChatRepository(AppConfigDataStore.getInstance(), SollavoDataStore.getInstance()))
        viewModel.requestChatAdapter()
        val adapter = viewModel.chatAdapterLiveData.value!!
        adapter.startListening()
        return viewModel to adapter
    }

    @Test
    fun messagesGoToTheStationsRoomAndOldOnesCanBeRemoved() {
        var started = false
        SollavoClient.start(object : SollavoClient.StateListener { override fun stateChanged(client: SollavoClient?) { started = true } }, false)
        idleUntil { started }
        ChatRepository(AppConfigDataStore.getInstance(), SollavoDataStore.getInstance()).updateName("anna")

        val (viewModel, adapter) = chatOfCurrentStation()
        viewModel.loadDatabase()
        idleUntil { viewModel.firebaseDataLiveData.value == true }
        val before = adapter.itemCount
        viewModel.sendMessage("hello")
        idleUntil { adapter.itemCount == before + 1 }
        val sent = adapter.getItem(before)
        assertEquals("hello", sent.message)
        assertTrue(sent.user.startsWith("anna_"))

        // another station has a room of its own
        SollavoDataStore.getInstance().setCurrentStation("s2")
        val (_, otherRoom) = chatOfCurrentStation()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(otherRoom.itemCount == 0 || (0 until otherRoom.itemCount).none { otherRoom.getItem(it).id == sent.id })

        // messages up to a time are removed from the room
        SollavoDataStore.getInstance().setCurrentStation("s1")
        viewModel.removeItemsLessThan(sent.time)
        idleUntil { adapter.itemCount == 0 }
    }
}
