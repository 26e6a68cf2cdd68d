/*
 * Drives the game-of-fifteen screen from FifteenGameViewModel's LiveData. Asking for the field
 * type builds a non-scrolling grid and a new adapter, and the adapter then asks for the cells.
 * While a game runs, swipes on the grid become moves. Each move redraws the cells that moved and
 * checks whether the board is solved, and a solved board opens a winner dialog. The inProgress
 * flag mirrors gameInProgressLiveData and gates both the moves and the dialog.
 */
package com.bralevio.rc.games.gameoffifteen.ui.fragment

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.rc.games.R
import com.bralevio.rc.games.SollavoGames
import com.bralevio.rc.games.extension.showWinnerDialog
import com.bralevio.rc.games.gameoffifteen.ui.adapter.FifteenGameAdapter
import com.bralevio.rc.games.gameoffifteen.viewmodel.FifteenGameViewModel
import com.google.android.material.button.MaterialButton
import org.kodein.di.instance

/**
 * The game of fifteen: the board, a swipe on it slides the tile beside the blank, and a solved
 * board ends the game.
 */
class FifteenGameFragment : Fragment() {

    private lateinit var field: RecyclerView
    private lateinit var startGameBtn: MaterialButton
    private var adapter: FifteenGameAdapter? = null
    private var inProgress = false

    private val viewModel: FifteenGameViewModel by SollavoGames.di.instance()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fifteen_game_fragment, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        field = view.findViewById(R.id.fifteenField)
        startGameBtn = view.findViewById(R.id.startFifteen)
        viewModel.getTranslation(view)
        startGameBtn.setOnClickListener { viewModel.startGame() }
        // Events reach makeMove only while a game runs. Consuming ACTION_DOWN keeps the rest of
        // the gesture coming to this listener. Between games, events are ignored but consumed the
        // same way.
        field.setOnTouchListener { _, event ->
            if (inProgress) viewModel.makeMove(event)
            event.actionMasked == MotionEvent.ACTION_DOWN || event.actionMasked == MotionEvent.ACTION_UP
        }
        setupObservers()
        viewModel.requestFieldType()
        viewModel.checkInProgress()
    }

    private fun setupObservers() {
        viewModel.fieldTypeLiveData.observe(viewLifecycleOwner) { type ->
            field.layoutManager = object : GridLayoutManager(context, type.rowCount) {
                override fun canScrollVertically() = false
            }
            adapter = FifteenGameAdapter(type)
            field.adapter = adapter
            // Cells are requested only after the adapter for this type exists, so they never reach
            // an adapter sized for the previous type.
            viewModel.requestField()
        }
        viewModel.fieldLiveData.observe(viewLifecycleOwner) { cells ->
            adapter?.field = cells
            // The whole list is redrawn, since a new field may differ at any position.
            adapter?.notifyDataSetChanged()
        }
        viewModel.startGameLiveData.observe(viewLifecycleOwner) {
            viewModel.requestField()
            viewModel.checkInProgress()
        }
        viewModel.gameInProgressLiveData.observe(viewLifecycleOwner) { playing ->
            inProgress = playing
            startGameBtn.visibility = if (playing) View.INVISIBLE else View.VISIBLE
        }
        viewModel.movementLiveData.observe(viewLifecycleOwner) { moved ->
            if (moved.isNotEmpty()) {
                // Only the reported positions are redrawn. For example, a move reported as [14,
                // 15] redraws those two cells, and then completion is checked.
                moved.forEach { adapter?.notifyItemChanged(it) }
                viewModel.checkCompletion()
            }
        }
        viewModel.completionLiveData.observe(viewLifecycleOwner) { solved ->
            if (solved && inProgress) {
                viewModel.checkInProgress()
                viewModel.requestDialogStyle()
            }
        }
        viewModel.dialogStyleLiveData.observe(viewLifecycleOwner) { style ->
            AlertDialog.Builder(requireContext(), style).showWinnerDialog(
                title = viewModel.getLocalizedString(R.string.fifteen_solved_message),
                positiveTitle = viewModel.getLocalizedString(R.string.winner_dialog_positive),
                negativeTitle = viewModel.getLocalizedString(R.string.winner_dialog_negative),
            ) { actionType ->
                if (actionType == DialogInterface.BUTTON_POSITIVE) {
                    // Only the positive button starts a new game. It follows the same
                    // startGameLiveData path as the start button, which reloads the field and the
                    // game state.
                    viewModel.startGame()
                }
            }
        }
    }
}
