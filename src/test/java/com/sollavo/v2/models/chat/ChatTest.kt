/*
 * Exercises chat against the running client, first through ChatViewModel and its adapter, then
 * through the chat screen. idleUntil runs the main looper in 5 ms steps until a condition holds
 * and fails after ten seconds, as messages arrive through listeners rather than at once.
 * chatOfCurrentStation builds a new view model for whichever station is current, so changing the
 * current station and calling it again gives that station's room. The screen test checks that
 * sending waits for a user name asked in a dialog, and that a sent message shows as a full-width
 * row and clears the input.
 */
package com.sollavo.v2.models.chat

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.v2.rc.R
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoClient
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.StandInTest
import com.sollavo.v2.activities.ChatActivity
import com.sollavo.v2.presenters.ChatRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ChatTest : StandInTest() {

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // check throws IllegalStateException, so a condition that never holds fails the test
            // instead of hanging it.
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun chatOfCurrentStation(): Pair<ChatViewModel, com.sollavo.v2.adapter.ChatAdapter> {
        val viewModel = ChatViewModel(ChatRepository(AppConfigDataStore.getInstance(), SollavoDataStore.getInstance()))
        viewModel.requestChatAdapter()
        // The value is read straight after the request with no looper idling, and !! fails the
        // test if none was set.
        val adapter = viewModel.chatAdapterLiveData.value!!
        // Every caller gets an adapter that is already listening to its room.
        adapter.startListening()
        return viewModel to adapter
    }

    @Test
    fun messagesGoToTheStationsRoomAndOldOnesCanBeRemoved() {
        var started = false
        SollavoClient.start(object : SollavoClient.StateListener { override fun stateChanged(client: SollavoClient?) { started = true } }, false)
        idleUntil { started }
        // The name is stored before sending; the sent message's user is then expected to start
        // with it plus an underscore.
        ChatRepository(AppConfigDataStore.getInstance(), SollavoDataStore.getInstance()).updateName("anna")

        val (viewModel, adapter) = chatOfCurrentStation()
        viewModel.loadDatabase()
        // Waits for the view model to report its data loaded, so the count taken next is the
        // room's settled size.
        idleUntil { viewModel.firebaseDataLiveData.value == true }
        val before = adapter.itemCount
        viewModel.sendMessage("hello")
        // The new message is expected at index before, the end of the list.
        idleUntil { adapter.itemCount == before + 1 }
        val sent = adapter.getItem(before)
        assertEquals("hello", sent.message)
        assertTrue(sent.user.startsWith("anna_"))

        // another station has a room of its own
        SollavoDataStore.getInstance().setCurrentStation("s2")
        val (_, otherRoom) = chatOfCurrentStation()
        shadowOf(Looper.getMainLooper()).idle()
        // The other room may be empty or hold other messages; either way none of them may have the
        // id of the message sent in s1.
        assertTrue(otherRoom.itemCount == 0 || (0 until otherRoom.itemCount).none { otherRoom.getItem(it).id == sent.id })

        // messages up to a time are removed from the room
        SollavoDataStore.getInstance().setCurrentStation("s1")
        // With s1 current again and the sent message's own time as the cutoff, the s1 adapter is
        // expected to empty.
        viewModel.removeItemsLessThan(sent.time)
        idleUntil { adapter.itemCount == 0 }
    }

    @Test
    fun aMessageSentFromTheChatScreenIsListedOnceTheUserHasAName() {
        var started = false
        SollavoClient.start(object : SollavoClient.StateListener { override fun stateChanged(client: SollavoClient?) { started = true } }, false)
        idleUntil { started }
        val chat = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        val list = chat.findViewById<RecyclerView>(R.id.list_of_messages)
        // The list being shown marks the screen as ready, so its item count serves as the
        // baseline.
        idleUntil { list.isShown }
        val before = list.adapter!!.itemCount

        // the screen asks for a name; its button closes the dialog even with none given
        val asked = ShadowDialog.getLatestDialog() as AlertDialog
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val message = chat.findViewById<EditText>(R.id.type_message)
        message.setText("hello")
        // The send container is the clickable send control; with no name it must not send.
        chat.findViewById<View>(R.id.send_message_container).performClick()
        // nothing is sent without a name: it is asked for again
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        // assertNotSame proves a second dialog was built rather than the first one staying open.
        assertNotSame(asked, again)
        assertTrue(again.isShowing)
        assertEquals(before, list.adapter!!.itemCount)

        again.findViewById<EditText>(R.id.user_name)!!.setText("anna")
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        chat.findViewById<View>(R.id.send_message_container).performClick()
        idleUntil { list.adapter!!.itemCount == before + 1 }
        // A local function that searches the laid-out children on each call, since the row exists
        // only after the RecyclerView binds it.
        fun sent() = (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.message_text).text.toString() == "hello" }
        idleUntil { sent() != null }
        // the row spans the list, so an own message is pushed to its end
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, sent()!!.layoutParams.width)
        // A successful send clears the input field.
        assertEquals("", message.text.toString())
    }
}
